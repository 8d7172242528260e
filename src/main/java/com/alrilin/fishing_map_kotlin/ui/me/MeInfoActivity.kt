/*
 * Lets the signed-in user view and edit their profile. onCreate binds the fields, wires the click
 * handlers and fills the form from GApplication.user through setData. The address can be filled by
 * taking a device location in getLocal, which handleGetGeo turns into a province, city and county
 * string. Gender is chosen from a two-item picker that calls back into onOptionPicked. The save
 * menu item runs updateUserInfo, which replaces the in-memory and stored user and broadcasts
 * USER_INFO_CHANGED. A local receiver, registered in onCreate and removed in onDestroy, re-runs
 * setData whenever USER_HEAD_CHANGED arrives.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.User
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.LoginSR
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.ExActivityLocation
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.MsgDone
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.github.gzuliyujiang.wheelpicker.OptionPicker
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class MeInfoActivity : RxAppCompatActivity(), OnOptionPickedListener {

    /**
     * Registered with in onCreate and unregistered from in onDestroy, so it must be set before
     * either runs; it is also used to send USER_INFO_CHANGED after a successful save.
     */
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    /** 用户名称 */
    lateinit var username: EditText
    /** 性别 */
    lateinit var gender: EditText
    lateinit var rmk: EditText
    /** 地址 */
    lateinit var address: EditText
    /** 用户头像 */
    lateinit var headImage: ImageView
    /**
     * Shown before each network call and dismissed first in that call's callback; touching outside
     * does not close it, so it stays up until the request returns.
     */
    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_info)
        //设置支持ActionBar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        username = findViewById(R.id.activity_me_info_username)
        gender = findViewById(R.id.activity_me_info_gender)
        gender.setOnClickListener { chooseSex() }
        rmk = findViewById(R.id.activity_me_info_rmk)
        findViewById<TextView>(R.id.activity_me_info_get_address).setOnClickListener { getLocal() }
        address = findViewById(R.id.activity_me_info_address)
        findViewById<TextView>(R.id.activity_me_info_modify_password).setOnClickListener { changedPassword() }
        findViewById<TextView>(R.id.activity_me_info_logout).setOnClickListener { logout() }
        headImage = findViewById(R.id.activity_me_info_head)
        // Tapping the head image opens UserHeadActivity; the receiver set up below refreshes the
        // form when USER_HEAD_CHANGED arrives.
        headImage.setOnClickListener { startActivity(Intent(this, UserHeadActivity::class.java)) }

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Ignores the intent's contents and reloads every field from GApplication.user, so any
        // unsaved edits in the form are overwritten.
        broadcastReceiver = object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                setData()
            }
        }
        val filter = IntentFilter()
        filter.addAction(MeFragment.USER_HEAD_CHANGED)
        localBroadcastManager.registerReceiver(broadcastReceiver, filter)

        // Fills the form once at start, after all views are bound, because setData writes to every
        // one of them.
        setData()
    }

    /**
     * 设置所有数据
     */
    fun setData () {
        // With no user, all four text fields are cleared and the head image is left as it is.
        if (GApplication.user != null) {
            val user = GApplication.user!!
            username.setText(Editable.Factory.getInstance().newEditable(user.name))
            gender.setText(Editable.Factory.getInstance().newEditable(user.gender ?: ""))
            rmk.setText(Editable.Factory.getInstance().newEditable(user.rmk ?: ""))
            address.setText(Editable.Factory.getInstance().newEditable(user.address ?: ""))
            // Both branches load the same URL keyed by user id; setting userHead as the Glide
            // signature makes a changed userHead value a new cache key, so a new picture is
            // fetched instead of the cached one.
            if (Utils.isEmpty(user.userHead)) {
                Glide.with(this)
                        .load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id)
                        .into(headImage)
            } else {
                Glide.with(this)
                        .load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id)
                        .signature(ObjectKey(user.userHead!!))
                        .into(headImage)
            }
        } else {
            username.setText(Editable.Factory.getInstance().newEditable(""))
            gender.setText(Editable.Factory.getInstance().newEditable(""))
            rmk.setText(Editable.Factory.getInstance().newEditable(""))
            address.setText(Editable.Factory.getInstance().newEditable(""))
        }
    }

    /**
     * 获取经纬度
     */
    fun getLocal () {
        // Proceeds only on a successful result with at least one entry; the first entry is read as
        // a map whose longitude and latitude strings are passed on. A failure or an empty list
        // does nothing and shows nothing.
        ExActivityLocation(this).getLocation {
            if (it.isSuccess) {
                if (it.data != null) {
                    if (it.data!!.size > 0) {
                        val data = it.data!![0] as Map<String, String>
                        val longitude = data["longitude"]!!
                        val latitude = data["latitude"]!!
                        handleGetGeo(longitude, latitude)
                    }
                }
            }
        }
    }

    /**
     * 处理逆地址获取
     */
    fun handleGetGeo (longitude: String, latitude: String) {
        val udParm = SR.getUDParm(null, GMap<String, Any>()
                .add("longitude", longitude)
                .add("latitude", latitude))
        loadingPopupView.show()
        SR()
                .setActivity(this)
                .getApi(ApiClient.instance.service.geo(udParm)) {
                    loadingPopupView.dismiss()
                    if (it.isSuccess) {
                        if (it.data != null) {
                            if (it.data!!.size > 0) {
                                val data = it.data!![0] as Map<String, Any>
                                // The address is replaced only when province, city and county are
                                // all present; for example A, B and C become the text "A,B,C". A
                                // success with no data leaves the address unchanged, and only a
                                // failed result shows its message.
                                if (data["province"] != null && data["city"] != null && data["county"] != null) {
                                    val province = data["province"] as String
                                    val city = data["city"] as String
                                    val county = data["county"] as String
                                    address.setText(Editable.Factory.getInstance().newEditable("$province,$city,$county"))
                                }
                            }
                        }
                    } else {
                        Msg.show(this, it.msg)
                    }
                }
    }

    /**
     * 修改密码
     */
    private fun changedPassword() {
        startActivity(Intent(this, ChangedPasswordActivity::class.java))
    }

    /**
     * 注销
     */
    private fun logout() {
        // The callback does not check isSuccess. Whatever the server answers, the stored X-Token
        // is removed, a failed removal is only logged, the screen finishes and
        // LoginSR.otherDeviceLogin is called.
        loadingPopupView.show()
        SR()
            .setActivity(this)
            .getApi(ApiClient.instance.service.logOut()) {
                loadingPopupView.dismiss()
                if (!SpHelper.remove("X-Token")) {
                    Log.i(TAG, "移除token失败")
                }
                finish()
                LoginSR.otherDeviceLogin()
            }
    }

    /**
     * 选择性别
     */
    private fun chooseSex() {
        // The order of the options sets their positions: 男 is 0 and 女 is 1, which the
        // default-position check below relies on.
        val data = ArrayList<String>()
        data.add("男")
        data.add("女")

        val picker = OptionPicker(this)
        picker.setTitle("选择性别")
        picker.setBodyWidth(140)
        picker.setData(data)
        // Preselects the second option only when the current text is exactly 女; empty or any other
        // text preselects 男.
        if (gender.text.toString() == "女") {
            picker.setDefaultPosition(1)
        } else {
            picker.setDefaultPosition(0)
        }
        // The activity itself is the listener, so the chosen item lands in onOptionPicked.
        picker.setOnOptionPickedListener(this)
        picker.show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen; the save item starts the request and then falls
            // through to the super call.
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_save -> {
                updateUserInfo()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 修改用户信息
     */
    fun updateUserInfo() {
        val nameS = username.text.toString()
        val genderS = gender.text.toString()
        val rmkS = rmk.text.toString()
        val addressS = address.text.toString()
        // Only the name is required; gender, remark and address may be empty strings and are sent
        // as they are.
        if (Utils.isEmpty(nameS)) {
            Msg.show(this, "用户名不允许为空")
            return
        }
        val udParm = SR.getUDParm(null, GMap<String, Any>()
                .add("name", nameS)
                .add("address", addressS)
                .add("rmk", rmkS)
                .add("gender", genderS))
        loadingPopupView.show()
        SR()
                .setActivity(this)
                .getApi(ApiClient.instance.service.updateUserInfo(udParm)) {
                    loadingPopupView.dismiss()
                    if (it.isSuccess) {
                        if (it.data != null) {
                            if (it.data!!.size > 0) {
                                // The first entry is turned back into JSON and parsed as User, so
                                // the same text both sets GApplication.user and is saved under the
                                // user key. A success without data keeps the old user but still
                                // shows the notice.
                                val json = JsonUtil.gson.toJson(it.data!![0])
                                GApplication.user = JsonUtil.gson.fromJson(json, User::class.java)
                                SpHelper.put("user", json)
                            }
                        }
                        // The broadcast and finish happen only in the notice's done callback, so
                        // USER_INFO_CHANGED is sent and the screen closes from there.
                        Msg.notice(this, "更新成功", object : MsgDone {
                            override fun done(dialog: DialogInterface?, msg: String?) {
                                localBroadcastManager.sendBroadcast(Intent(MeFragment.USER_INFO_CHANGED))
                                finish()
                            }
                        })
                    } else {
                        Msg.show(this, it.msg)
                    }
                }
    }

    override fun onOptionPicked(position: Int, item: Any?) {
        // The picker holds only the two strings added in chooseSex, so the item is cast to String.
        gender.setText(Editable.Factory.getInstance().newEditable(item as String))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; without it the manager would keep the receiver
        // and go on calling setData on a destroyed activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

    companion object {
        /**
         * Log tag used when removing the token fails during logout.
         */
        private const val TAG = "MeInfoActivity"
    }
}
