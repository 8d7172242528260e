/*
 * Signs the user in with a phone number and password, and links to password recovery and
 * registration. onCreate fills the username field from the last saved user_name. login validates
 * the input, saves both values with SpHelper, shows a blocking loading popup and calls LoginSR. On
 * success it starts MainActivity in a fresh task and closes; otherwise it shows the server
 * message.
 */
package com.alrilin.fishing_map_kotlin.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.widget.Button
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.LoginSR
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.obriro.x.util.ResultVO
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class LoginActivity : RxAppCompatActivity() {

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }

    lateinit var loadingPopupView: LoadingPopupView
    lateinit var username: EditText
    lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        setContentView(R.layout.activity_login)
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        findViewById<Button>(R.id.login).setOnClickListener {
            login()
        }
        findViewById<Button>(R.id.findpassword).setOnClickListener {
            findpassword()
        }
        findViewById<Button>(R.id.register).setOnClickListener {
            register()
        }

        val factory: Editable.Factory = Editable.Factory.getInstance()
        // When no user_name is stored the field starts empty; otherwise it is prefilled with the
        // number from the last login attempt.
        username.text = factory.newEditable(if (SpHelper.find("user_name")) SpHelper.sp.getString("user_name", "") as String else "")
    }

    fun login() {
        val tel = username.text.toString()
        val pwd = password.text.toString()
        if (Utils.isEmpty(tel) || Utils.isEmpty(pwd)) {
            Msg.show(this, "请输入用户名密码")
            return
        }

        // The username must be a phone number, and unlike the recovery screen, dashes are not
        // stripped first.
        if (!Utils.checkPhoneNum(tel)) {
            Msg.show(this, "请输入正确的手机号码")
            return
        }

        // Both values are saved before the request starts, whatever its result, while
        // LoginSR.login itself is given only this activity.
        SpHelper.put("user_name", tel)
        SpHelper.put("password", pwd)
        loadingPopupView.show()

        LoginSR().login(this) { vo ->
            loadingPopupView.dismiss()
            if (ResultVO.isSuccess(vo)) {
                val intent = Intent(GApplication.instance, MainActivity::class.java)
                // The activity is started from the application context, which needs
                // FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK removes this screen and everything under it,
                // so Back from MainActivity cannot return here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                GApplication.instance.startActivity(intent)
                finish()
            } else {
                Msg.show(this, vo.msg)
            }
        }
    }

    fun findpassword() {
        startActivity(Intent(this, FindPasswordActivity::class.java))
    }

    fun register() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }
}
