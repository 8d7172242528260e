/*
 * Collects a phone number, username and two password entries, checks them in a fixed order, and
 * submits a registration request built from them. onCreate must run first, because it binds the
 * lateinit views and builds the loading popup that doneRegister uses, and it wires the done button
 * to doneRegister. Any failed check shows a message and returns before the popup appears. The
 * response lambda hides the popup, then either shows a success notice whose confirmation finishes
 * the activity or shows the returned message.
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

class RegisterActivity : RxAppCompatActivity()
{
    /**
     * All five fields are lateinit and are only assigned in onCreate, so reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var mobilePhone: EditText
    lateinit var username: EditText
    lateinit var password1: EditText
    lateinit var password2: EditText
    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // supportActionBar is null when the theme has no action bar, hence the safe calls;
        // enabling home-as-up shows the Up arrow that onOptionsItemSelected handles.
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setHomeButtonEnabled(true)
        }
        mobilePhone = findViewById(R.id.activity_register_mobilephone)
        username = findViewById(R.id.activity_register_username)
        password1 = findViewById(R.id.activity_register_pw1)
        password2 = findViewById(R.id.activity_register_pw2)

        // dismissOnTouchOutside(false) keeps the spinner up on outside touches, so only the
        // response lambda hides it.
        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()

        findViewById<Button>(R.id.activity_register_done).setOnClickListener { doneRegister() }
    }

    fun doneRegister()
    {
        val mobilePhoneStr = mobilePhone.text.toString()
        val usernameStr = username.text.toString()
        val pwd1Str = password1.text.toString()
        val pwd2Str = password2.text.toString()
        // Checks run as phone empty, phone format, username, first password, confirmation, match,
        // strength; only the first failure is reported.
        if(Utils.isEmpty(mobilePhoneStr)) {
            Msg.show(this, "请输入您的手机号码")
            return
        }

        if(!Utils.checkPhoneNum(mobilePhoneStr)) {
            Msg.show(this, "请输入正确的手机号码")
            return
        }

        if(Utils.isEmpty(usernameStr)) {
            Msg.show(this, "请输入用户名")
            return
        }

        if(Utils.isEmpty(pwd1Str)) {
            Msg.show(this, "请输入密码")
            return
        }

        if(Utils.isEmpty(pwd2Str)) {
            Msg.show(this, "请输入确认密码")
            return
        }

        // The match test comes before isPassword, so two different weak passwords get the mismatch
        // message rather than the strength one.
        if(pwd1Str != pwd2Str) {
            Msg.show(this, "密码不一致")
            return
        }

        if(!Utils.isPassword(pwd1Str)) {
            Msg.show(this, "密码最少8位，数字+字母组合")
            return
        }

        loadingPopupView.show()

        // Only pwd1Str is sent, because reaching here means it equals pwd2Str.
        val params = GMap<String, Any>()
            .add("mobilePhone", mobilePhoneStr)
            .add("password", pwd1Str)
            .add("name", usernameStr)

        SR().setActivity(this)
            .getApi(ApiClient.instance
                .service
                .register(SR.getAllParm(params, true))) {

                // The popup is dismissed before branching, so it closes on success and on failure
                // alike.
                loadingPopupView.dismiss()

                if(it.isSuccess) {
                    // finish is deferred to the notice's done callback, so the screen stays until
                    // the success message is dismissed.
                    Msg.notice(this, "用户注册成功", object: MsgDone {
                        override fun done(dialog: DialogInterface?, msg: String?) {
                            finish()
                        }
                    })
                } else {
                    Msg.show(this, it.msg)
                }
            }



    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The Up arrow closes the screen without sending anything; returning true marks the item
        // as handled.
        if(item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


}
