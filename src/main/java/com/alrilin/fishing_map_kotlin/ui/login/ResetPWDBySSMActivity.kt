/*
 * Sets a new password for a phone number, using the phone number and code passed in through the
 * launching intent. onCreate reads both extras, binds the two password fields and builds the
 * loading popup; the done button then runs done. done validates the entries and sends phone, code
 * and new password. The response lambda hides the popup, then either finishes the activity after a
 * success notice or shows the returned message.
 */
package com.alrilin.fishing_map_kotlin.ui.login

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.MsgDone
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class ResetPWDBySSMActivity: RxAppCompatActivity() {
    /**
     * These two are plain strings taken from the intent, not views, and nothing on this screen
     * edits them.
     */
    lateinit var mobilePhone: String
    lateinit var code: String
    lateinit var pwd1: EditText
    lateinit var pwd2: EditText
    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_p_w_d_by_s_s_m)
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setHomeButtonEnabled(true)
        }
        // The !! throws NullPointerException during onCreate if the launching intent lacks either
        // extra.
        mobilePhone = intent.getStringExtra("mobilePhone")!!
        code = intent.getStringExtra("code")!!

        pwd1 = findViewById(R.id.activity_reset_password_pwd1)
        pwd2 = findViewById(R.id.activity_reset_password_pwd2)

        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()

        findViewById<Button>(R.id.activity_reset_password_done).setOnClickListener{done()}
    }

    fun done() {
        val pwd1Str = pwd1.text.toString()
        val pwd2str = pwd2.text.toString()

        // Checks run as empty new password, empty confirmation, mismatch, then strength; the first
        // failure shows its message and returns.
        if(Utils.isEmpty(pwd1Str)) {
            Msg.show(this, "请输入新密码")
            return
        }

        if(Utils.isEmpty(pwd2str)) {
            Msg.show(this, "请输入确认密码")
            return
        }

        if(pwd1Str != pwd2str) {
            Msg.show(this, "两次输入的密码不一致")
            return
        }

        if(!Utils.isPassword(pwd1Str)) {
            Msg.show(this, "密码最低8位，且包含数字+字母")
            return
        }

        // The code from the intent is forwarded unchanged, and the password comes from the first
        // field, which equals the second here.
        val params = GMap<String, Any>()
            .add("mobilePhone", mobilePhone)
            .add("code", code)
            .add("password", pwd1Str)

        // The popup is shown only after every check passes, so an early return never leaves it on
        // screen.
        loadingPopupView.show()

        SR().setActivity(this)
            .getApi(ApiClient.instance
                .service
                .changedPWDForSSM(SR.getAllParm(params, true))) {
                // Dismissing before the branch closes the popup for both outcomes.
                loadingPopupView.dismiss()
                if(it.isSuccess) {
                    // finish waits for the notice's done callback, so the success message is seen
                    // first.
                    Msg.notice(this, "设置密码成功", object:MsgDone{
                        override fun done(dialog: DialogInterface?, msg: String?) {
                            finish()
                        }
                    })
                } else {
                    Msg.show(this, it.msg)
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow leaves without sending a request.
        if(item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
