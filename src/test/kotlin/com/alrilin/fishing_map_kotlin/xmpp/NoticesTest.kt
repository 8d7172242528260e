/*
 * Tests SmackService, the app's XMPP service. It must log in with the account the backend hands
 * out and react to the backend's notices: reloading the map and badge after a share, handling a
 * notice once after the connection comes back, logging the app out when the same phone logs in
 * elsewhere, and sending chat messages to another account. Device plays a second client of the
 * backend over plain HTTP, and direct Smack connections play the other XMPP side. The @After
 * method closes the service's connection so each test starts without one.
 */
package com.alrilin.fishing_map_kotlin.xmpp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.PASSWORD
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.awaitStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.register
import com.alrilin.fishing_map_kotlin.service.SmackService
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.im.MessageWithActivity
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.utils.AESUtils
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Another device of a user, talking to the replacement backend over HTTP as the app's Api does. */
private class Device(phone: String, appKey: String = UUID.randomUUID().toString()) {
    private val http = OkHttpClient()
    /**
     * Logging in happens while the object is built. call skips the token header for "user/login",
     * which matters because token has no value yet at that point. The AES-encrypted Gson JSON is
     * what the backend's login decrypts, and the reply's "id" is the new session token. A fresh
     * random appKey makes the backend mark the user's other live sessions REPLACED and queue a
     * "loginChangedDevice" notice.
     */
    val token = call("user/login", FormBody.Builder().add("data", AESUtils.encrypt(Gson().toJson(mapOf(
        "mobilePhone" to phone, "password" to PASSWORD, "autoLogin" to false, "AppIDKey" to appKey,
        "deviceName" to "other", "deviceVer" to "1")))).build())["id"] as String

    /**
     * Refusals come back as a normal JSON reply with a code field, not as an exception, so callers
     * must read the code themselves. A body is sent by POST and no body by GET.
     */
    fun call(path: String, body: RequestBody? = null): Map<*, *> {
        val request = Request.Builder().url(G.G_SERVER_ADDRESS + path)
        if (body != null) request.post(body)
        if (path != "user/login") request.header(G.G_X_TOKEN, token)
        return http.newCall(request.build()).execute().use { Gson().fromJson(it.body!!.string(), Map::class.java) }
    }

    /** Uploads a fishing point as the point editor does and shares it to [toPhone]. */
    fun shareNewPoint(toPhone: String) {
        val id = UUID.randomUUID().toString()
        // The id comes from the client, and "__status" "add" is what makes the backend create the
        // point rather than look for an existing one.
        val point = mapOf("boData" to mapOf("id" to id, "__status" to "add", "name" to "对岸钓点",
            "longitude" to "120.1", "latitude" to "30.2"))
        call("pointInfo/fishingPoint?act=save", MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("data", Gson().toJson(point)).build())
        // The backend shares only points the sender owns, to a registered phone that is not the
        // sender's own. It then queues a "reloadPointShare" notice for that phone.
        call("pointInfo/pointShare/share", FormBody.Builder().add("type", "point").add("mobilePhone", toPhone)
            .add("shareMap", Gson().toJson(listOf(mapOf("type" to "fishingPoint", "pointID" to id, "name" to "对岸钓点"))))
            .build())
    }
}

@RunWith(AppRunner::class)
class NoticesTest {
    private fun startWithService(): SmackService {
        // Only create() is run on the service before startMain receives it. The wait allows up to
        // 30 s for the XMPP login.
        val service = Robolectric.buildService(SmackService::class.java).create().get()
        startMain(service)
        waitUntil(30000) { SmackService.xmppConnection?.isAuthenticated == true }
        return service
    }

    @After
    fun logoutSmack() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("logoutSmack"))
        // != true also ends the wait when no connection object exists.
        waitUntil { SmackService.xmppConnection?.isConnected != true }
    }

    @Test
    fun serviceLogsInWithTheAccountOfTheBackend() {
        val phone = loginNewUser()
        startWithService()
        // The backend gives the user's phone number as the XMPP userName, so it must be the local
        // part of the logged-in JID.
        assertEquals(phone, SmackService.xmppConnection!!.user.localpart.toString())
    }

    @Test
    fun pointSharedByAnotherUserReloadsTheMapAndBadge() {
        val phone = loginNewUser()
        val home = startWithService().let { GApplication.mainActivity!!.homeFragment!! }
        // register() creates a second user. Its Device logs in and shares a new point to this
        // user's phone.
        Device(register()).shareNewPoint(phone)
        waitUntil { home.graphicsOverlay.graphics.any { it.attributes["name"] == "对岸钓点" } }
        // One share is unread, so the badge must show exactly 1.
        waitUntil { home.shareToMeBadge!!.getBadgeNumber() == 1 }
    }

    @Test
    fun afterTheConnectionDropsAndComesBackANoticeIsHandledOnce() {
        val phone = loginNewUser()
        startWithService()
        // These are the same credentials the service itself received from the backend.
        val account = ApiClient.instance.service.getOpenfireUser().blockingFirst().data!![0] as Map<*, *>
        var notices = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { notices++ }
        }, IntentFilter("notifyBroadcast"))
        // the same account signs in elsewhere with the app's resource: the server ends the app's stream with an error
        val other = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(G.G_OPENFIRE_SERVER).setHost(G.G_OPENFIRE_SERVER).setPort(G.G_OPENFIRE_PORT)
            .setUsernameAndPassword(account["userName"] as String, account["password"] as String)
            .setResource(SmackService.RESOURCE).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build())
        // The flag is set only when the connection closes on an error, not when it closes
        // normally.
        var dropped = false
        SmackService.xmppConnection!!.addConnectionListener(object : ConnectionListener {
            override fun connectionClosedOnError(e: Exception) { dropped = true }
        })
        other.connect().login()
        waitUntil { dropped }
        other.disconnect()
        // Only a new login after the drop can end this wait, because the drop left the connection
        // unauthenticated.
        waitUntil(30000) { SmackService.xmppConnection?.isAuthenticated == true } // the retry logs in again

        Device(register()).shareNewPoint(phone)
        waitUntil { notices > 0 }
        // The extra pause after the first notice gives a second handler time to broadcast too, so
        // the count of exactly 1 would catch a notice handled twice.
        Thread.sleep(500)
        waitUntil { true }
        assertEquals(1, notices)
    }

    @Test
    fun loginOnAnotherDeviceLogsThisAppOut() {
        val phone = loginNewUser()
        startWithService()
        // Logging the same phone in with a new appKey replaces the app's session on the backend.
        // The app must return to the login screen and drop its stored token.
        Device(phone)
        awaitStarted<LoginActivity>()
        assertFalse(SpHelper.find(G.G_X_TOKEN))
    }

    @Test
    fun messageReachesTheOtherAccount() {
        val other = register("10000000000")
        loginNewUser()
        startWithService()
        // The other account's XMPP credentials are read through its own Device session.
        val account = (Device(other).call("message/openfire/getUser")["data"] as List<*>)[0] as Map<*, *>
        val received = LinkedBlockingQueue<String>()
        val peer = XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(G.G_OPENFIRE_SERVER).setHost(G.G_OPENFIRE_SERVER).setPort(G.G_OPENFIRE_PORT)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build())
        // The peer connects without credentials in its configuration and logs in with the fetched
        // ones.
        peer.connect().login(account["userName"] as String, account["password"] as String)
        ChatManager.getInstanceFor(peer).addIncomingListener { _, message, _ -> received.add(message.body) }

        // setup() runs the chat screen through create, start and resume before the test types into
        // it.
        val chat = Robolectric.buildActivity(MessageWithActivity::class.java).setup().get()
        chat.findViewById<EditText>(R.id.activity_message_with_input).setText("鱼情不错")
        chat.findViewById<View>(R.id.activity_message_with_send).performClick()
        // poll gives null after 10 s without a message, which fails the comparison.
        assertEquals("鱼情不错", received.poll(10, TimeUnit.SECONDS))
        peer.disconnect()
    }

}
