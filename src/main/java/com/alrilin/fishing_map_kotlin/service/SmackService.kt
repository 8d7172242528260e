/*
 * Keeps an XMPP session with the Openfire server logged in for the signed-in app user, and turns
 * messages from the "admin" account into local broadcasts and system notifications. Binding starts
 * a thread that schedules a LoginTimerTask on the shared companion timer to run at once and then
 * every 7 seconds. Each run either builds the connection through initLogin, whose credentials
 * arrive asynchronously from the HTTP API, or connects and logs in through login. A run cancels
 * itself once the connection is authenticated, or when the user or the network is gone. Network
 * reconnects and connection errors schedule new tasks, while a local "logoutSmack" broadcast or a
 * "loginChangedDevice" message disconnects.
 */
package com.alrilin.fishing_map_kotlin.service

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.NotificationUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.LoginSR
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO
import com.google.gson.Gson
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.sasl.provided.SASLPlainMechanism
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

class SmackService : Service() {

    var mBinder: SmackBinder? = null
    /**
     * Post-incremented for each notification, so each notification shown by this instance gets its
     * own id and does not replace an earlier one.
     */
    var id = 0
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver
    var gson: Gson = JsonUtil.gson

    /**
     * The manager whose incoming listener is registered. login compares against it so the listener
     * is added once per manager, and logoutSmack clears it so the next login adds it again.
     */
    var chatManager: ChatManager? = null

    override fun onCreate() {
        super.onCreate()
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Registered through LocalBroadcastManager, so it only receives broadcasts sent inside
        // this app with the action "logoutSmack".
        broadcastReceiver = object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "收到退出登陆请求")
                logoutSmack()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("logoutSmack")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

        // networkListener is a property initializer, so it is already set when onCreate runs even
        // though it is declared below. It is removed again in onDestroy.
        NetworkUtils.registerNetworkStatusChangedListener(networkListener)
    }

    private val networkListener = object : NetworkUtils.OnNetworkStatusChangedListener {
        override fun onDisconnected() {
            Log.i(TAG, "网络断开")
        }

        override fun onConnected(networkType: NetworkUtils.NetworkType) {
            Log.i(TAG, "网络已连接")
            // Each reconnect schedules a new task on the shared timer.
            timer.schedule(LoginTimerTask(), Date(), (7 * 1000).toLong());
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        NetworkUtils.unregisterNetworkStatusChangedListener(networkListener)
    }

    class SmackBinder : Binder(), OnMsgListener {
        override fun msg(msg: String) {

        }
    }

    /**
     * One binder is created on the first bind and returned to every later caller.
     */
    override fun onBind(intent: Intent): IBinder {
        if(mBinder == null)
            mBinder = SmackBinder()
        Log.i(TAG, "执行了onBind")
        networkTask.start()
        return mBinder!!
    }

    /**
     * The thread only schedules the first task, and the login work itself runs on the timer
     * thread.
     */
    private var networkTask = Thread {
        timer.schedule(LoginTimerTask(), Date(), (7 * 1000).toLong());
    }

    /**
     * 初始化服务器连接
     */
    private fun initLogin() {
        // The builder is captured by the API callback below. The connection is built only when the
        // response arrives, so timer runs that still see isInitConnection false call initLogin
        // again.
        val xmppBuilder = XMPPTCPConnectionConfiguration.builder()
        xmppBuilder.setConnectTimeout(5000)
        xmppBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
        xmppBuilder.setSendPresence(true)
        xmppBuilder.setResource(RESOURCE)
        // Without a main activity no request is made and nothing changes, and the next timer run
        // tries again.
        if(GApplication.mainActivity != null)
            SR().setActivity(GApplication.mainActivity!!).getApi(ApiClient.instance.service.getOpenfireUser()) { resultVO: ResultVO ->
                run {
                    if (resultVO.isSuccess && resultVO.data != null && resultVO.data!!.isNotEmpty()) {
                        // Only the first element of data is read, as a map of user fields. Both
                        // userName and password must be present before anything is built.
                        val openfireUser = resultVO.data!![0] as Map<String, Any>
                        if(openfireUser[KEY_USER_NAME] != null && openfireUser[KEY_PASSWORD] != null) {
                            val userName = openfireUser[KEY_USER_NAME] as String
                            val password = openfireUser[KEY_PASSWORD] as String
                            xmppBuilder.setUsernameAndPassword(userName, password)
                            xmppBuilder.setXmppDomain(G.G_OPENFIRE_SERVER)
                            xmppBuilder.setHost(G.G_OPENFIRE_SERVER)
                            xmppBuilder.setPort(G.G_OPENFIRE_PORT)
                            SASLAuthentication.registerSASLMechanism(SASLPlainMechanism())
                            try {
                                xmppConnection = XMPPTCPConnection(xmppBuilder.build())
                                // The connection is only constructed here, and connect happens in
                                // login. A close caused by an error, with the network available,
                                // starts a new 7-second login loop.
                                xmppConnection!!.addConnectionListener(object : ConnectionListener {
                                    override fun connectionClosedOnError(e: Exception) {
                                        if (NetworkUtils.isAvailable()) {
                                            timer.schedule(LoginTimerTask(), Date(), (7 * 1000).toLong());
                                        }
                                    }
                                })
                                // Set only after the connection is built, so the next timer run
                                // takes the login branch instead of initLogin.
                                isInitConnection = true
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
    }

    /**
     * 登陆连接
     */
    private fun login() : ResultVO {
        // Any exception is turned into an error result, so the timer task can simply keep
        // retrying.
        try {
            if(xmppConnection == null)
                return ResultVO.error("未初始化")
            // An already open connection is closed first, so connect and login start from a fresh
            // stream.
            if (xmppConnection!!.isConnected) {
                xmppConnection!!.disconnect()
            }
            xmppConnection!!.connect().login()
            //获取聊天管理器
            val manager = ChatManager.getInstanceFor(xmppConnection!!)
            //添加监听，同一个连接的管理器只加一次，重连后不再重复处理消息
            if (manager !== chatManager) {
                chatManager = manager
                chatManager!!.addIncomingListener { from, message: Message?, _ ->
                    Log.i(TAG, message!!.body)
                    handleMessage(from, message)
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return ResultVO.error("");
        }
        return ResultVO.success();
    }

    /**
     * 处理服务器发送的消息
     */
    private fun handleMessage(from: org.jxmpp.jid.EntityBareJid, message: org.jivesoftware.smack.packet.Message) {
        // Only messages whose sender localpart is "admin" and whose body is not empty are handled.
        // The body is parsed as a JSON object into a GMap.
        if(from.localpart.asUnescapedString().equals(ADMIN) && !Utils.isEmpty(message.body)) {
            val map = gson.fromJson(message.body, GMap::class.java)
            if (map["type"] == "notify") {
                val title = map["notify_title"] as String?
                val detail = map["notify_detail"] as String?
                val type = map["notify_type"] as String?

                val broadcast = Intent("notifyBroadcast")
                // This broadcast goes out for every "notify" message and carries notify_type, even
                // when no notification is shown.
                broadcast.putExtra("type", type)
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
                if(!Utils.isEmpty(title) && !Utils.isEmpty(detail) && NotificationUtils.areNotificationsEnabled()) {
                    // The post-increment gives the first notification id 0 and the next one id 1.
                    NotificationUtils.notify(id++) { builder ->
                        val intent = Intent(this, MainActivity::class.java)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.action = Intent.ACTION_MAIN
                        // NEW_TASK is needed to start an activity from a service context. MAIN
                        // with LAUNCHER matches a launcher start of MainActivity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                        builder.setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setContentText(detail)
                            .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                    }
                }
                // Another device logged in with this account, so the app-side state is updated and
                // the XMPP session is closed.
                if(type == "loginChangedDevice") {
                    LoginSR.otherDeviceLogin()
                    logoutSmack()
                }
            }
        }
    }

    inner class LoginTimerTask : TimerTask() {

        /**
         * Repeats every 7 seconds until cancel is called. cancel stops only this task, not others
         * on the timer.
         */
        override fun run() {
            Log.i(TAG, "执行循环登陆")
            //用户为空或网络不可用时取消循环
            if(GApplication.user == null || !NetworkUtils.isAvailable()) {
                cancel()
                return
            }
            when {
                // Example: first run with isInitConnection false calls initLogin, and once the
                // callback builds the connection, the run 7 s later reaches the login branch.
                !isInitConnection -> {
                    Log.i(TAG, "未初始化连接")
                    initLogin()
                }
                xmppConnection != null -> {
                    // Already connected and authenticated, for example by another task, so the
                    // loop ends without a new login.
                    if(xmppConnection!!.isConnected && xmppConnection!!.isAuthenticated) {
                        cancel()
                        return
                    }
                    // On failure the task stays scheduled and tries again 7 s later.
                    if(login().isSuccess) {
                        cancel()
                    }
                }
                else -> {
                    Log.i(TAG, "xmppConnection == null")
                    initLogin()
                }
            }
        }
    }

    fun logoutSmack() {
        if(xmppConnection != null)
            // Nothing is reset unless the connection is currently connected.
            if(xmppConnection!!.isConnected) {
                chatManager = null
                xmppConnection!!.disconnect()
                // Clearing the flag makes the next login task rebuild the connection with freshly
                // fetched credentials.
                isInitConnection = false
            }
    }

    companion object {
        const val TAG = "SmackService"
        const val KEY_USER_NAME = "userName"
        const val KEY_PASSWORD = "password"
        const val RESOURCE = "Android"
        /**
         * Kept in the companion, so every service instance and every task sees the same flag and
         * connection.
         */
        var isInitConnection = false
        const val ADMIN = "admin"
        // Every login task runs on this one timer thread, one after another, so no two tasks use
        // the shared connection at the same time.
        val timer = Timer()
        var xmppConnection: AbstractXMPPConnection? = null
    }
}
