/*
 * Runs the first step of password recovery by SMS code. sendSSMCode checks the phone number and
 * asks the server to send a code; on success it starts a 60-second countdown that locks the send
 * button. doneSSMCode submits the number and the typed code for checking; on success it hands off
 * to ResetPWDBySSMActivity and closes this screen. Both requests share one blocking loading popup,
 * and the countdown is kept in a field so onDestroy can stop it.
 */
package com.alrilin.fishing_map_kotlin.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class FindPasswordActivity : RxAppCompatActivity() {

    companion object {
        private val TAG = FindPasswordActivity::class.java.simpleName
    }

    lateinit var mobilePhone: EditText
    lateinit var ssmCode: EditText
    lateinit var sendSSMButton: Button

    /**
     * Built once in onCreate with outside taps disabled, so the user cannot dismiss it while a
     * request is in flight. Each callback dismisses it before acting on the result.
     */
    lateinit var loadingPopupView: LoadingPopupView

    // The running countdown of the send button, cancelled when the screen closes
    var timeCount: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        setContentView(R.layout.activity_find_password)

        mobilePhone = findViewById(R.id.activity_find_password_mobilephone)
        ssmCode = findViewById(R.id.activity_find_password_ssm_code)
        sendSSMButton = findViewById(R.id.activity_find_password_send_ssm_code)
        sendSSMButton.setOnClickListener { sendSSMCode() }
        findViewById<Button>(R.id.activity_find_password_done_ssm_code).setOnClickListener { doneSSMCode() }
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
    }

    fun sendSSMCode() {
        val mobilePhone = mobilePhone.text.toString()
        if (Utils.isEmpty(mobilePhone)) {
            Msg.show(this, "请输入手机号码")
            return
        }

        // Dashes are stripped before validation, and only the stripped number is sent, so a number
        // typed with separators still passes checkPhoneNum.
        val mp = mobilePhone.replace("-", "")
        if (!Utils.checkPhoneNum(mp)) {
            Msg.show(this, "请输入正确的手机号码")
            return
        }

        // getAppKey() is forced non-null, so a missing app key throws here before the popup shows
        // or any request starts.
        val gMap = GMap<String, Any>().add("mobilePhone", mp).add("applicationID", GApplication.instance.getAppKey()!!).add("deviceName", GApplication.instance.getDeviceName()).add("deviceVer", GApplication.instance.deviceVer)
        loadingPopupView.show()

        SR().setActivity(this).getApi(ApiClient.instance.service.sendSSMForForgetPWD(SR.getAllParm(gMap, true))) { vo ->
            loadingPopupView.dismiss()
            if (vo.isSuccess) {
                setTimeCount()
                Msg.show(this, "验证码已发送")
            } else {
                Msg.show(this, vo.msg)
            }
        }
    }

    fun setTimeCount() {
        // The timer runs 60000 ms with 1000 ms ticks. Each tick shows the whole seconds left, e.g.
        // 42500 ms remaining shows 42. The button is re-enabled, with a retry label, only in
        // onFinish.
        timeCount = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                sendSSMButton.isEnabled = false
                sendSSMButton.text = String.format("已发送(%d)", millisUntilFinished / 1000)
            }

            override fun onFinish() {
                sendSSMButton.isEnabled = true
                sendSSMButton.text = "重新获取"
            }
        }.start()
    }

    /**
     * Both fields must be non-empty. Unlike sendSSMCode, this neither validates the format nor
     * strips dashes, so the number goes out exactly as typed.
     */
    fun doneSSMCode() {
        val ssmCode = ssmCode.text.toString()
        val mobilePhone = mobilePhone.text.toString()
        if (Utils.isEmpty(ssmCode)) {
            Msg.show(this, "请输入验证码后点确认")
            return
        }
        if (Utils.isEmpty(mobilePhone)) {
            Msg.show(this, "请勿删除手机号码")
            return
        }

        val gMap = GMap<String, Any>().add("mobilePhone", mobilePhone).add("code", ssmCode)
        loadingPopupView.show()

        SR().setActivity(this).getApi(ApiClient.instance.service.checkSSMForForgetPWD(SR.getAllParm(gMap, true))) { vo ->
            loadingPopupView.dismiss()
            if (vo.isSuccess) {
                var intent = Intent(this, ResetPWDBySSMActivity::class.java)
                intent.putExtra("mobilePhone", mobilePhone)
                // The extra named code carries the server's reply message from the check, not the
                // code the user typed.
                intent.putExtra("code", vo.msg)
                startActivity(intent)
                finish()
            } else {
                Msg.show(this, vo.msg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so they do not update the button of a destroyed screen.
        timeCount?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow, enabled in onCreate, simply closes the screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
