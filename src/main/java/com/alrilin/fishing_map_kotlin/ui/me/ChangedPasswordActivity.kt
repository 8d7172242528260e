/*
 * Lets the user change their password: the screen takes the current password, a new one and a
 * confirmation, checks them locally, then sends the current and new passwords through SR to the
 * changePassword API. One loading popup is built in onCreate. It is shown just before the request
 * and dismissed when the response arrives. On success the new password is saved through SpHelper
 * under "password", and the activity closes once the notice is dismissed; otherwise the server's
 * message is shown.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.MsgDone
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class ChangedPasswordActivity : RxAppCompatActivity() {
    lateinit var password: EditText
    lateinit var password1: EditText
    lateinit var password2: EditText
    lateinit var loadingPopupView: LoadingPopupView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changed_password)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        password = findViewById(R.id.activity_changed_password_pw)
        password1 = findViewById(R.id.activity_changed_password_pw1)
        password2 = findViewById(R.id.activity_changed_password_pw2)
        // Tapping outside cannot hide this popup while the request runs; done's response callback
        // is the only shown place that dismisses it.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()
        findViewById<TextView>(R.id.activity_changed_password_done).setOnClickListener {
            done()
        }
    }

    fun done() {
        val p = password.text.toString()
        val p1 = password1.text.toString()
        val p2 = password2.text.toString()
        // The checks run in order and stop at the first failure, so with all three fields empty
        // only the old-password message appears.
        if (Utils.isEmpty(p)) {
            Msg.show(this, "旧密码不允许为空");
            return
        }
        if (Utils.isEmpty(p1)) {
            Msg.show(this, "新密码不允许为空");
            return
        }
        if (Utils.isEmpty(p2)) {
            Msg.show(this, "确认密码不允许为空");
            return
        }
        // Only the new password goes through Utils.isPassword; the old one is sent as typed, and
        // the confirmation only has to equal it.
        if (!Utils.isPassword(p1)) {
            Msg.show(
                this, "您输入的密码不符合规则，请检查"
            )
            return
        }
        if (p1 != p2) {
            Msg.show(this, "新密码不一致");
            return
        }
        // The confirmation is never sent; only the old and new passwords go into the request.
        val gMap = GMap<String, Any>().add("password", p).add("password1", p1)
        val allParm = SR.getAllParm(gMap, true)
        loadingPopupView.show()
        SR().setActivity(this)
            .getApi(
                ApiClient.instance.service.changePassword(allParm)
            ) { vo ->
                loadingPopupView.dismiss()
                if (vo.isSuccess) {
                    // Keeps the locally stored "password" entry in step with the password the
                    // server just accepted.
                    SpHelper.put("password", p1)
                    Msg.notice(this, vo.msg, object : MsgDone {
                        override fun done(
                            dialog: DialogInterface?,
                            msg: String?
                        ) {
                            // Because finish runs from the notice's callback, the screen stays
                            // open until the user closes the notice.
                            finish()
                        }
                    })
                } else {
                    Msg.show(this, vo.msg)
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up button enabled in onCreate closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
