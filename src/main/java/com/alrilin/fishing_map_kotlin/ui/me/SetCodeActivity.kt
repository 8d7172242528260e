/*
 * Lets the user enter an authorization code and submits it together with the app key, device name
 * and device version. On success, the screen closes from the notice's MsgDone callback; on
 * failure, it stays open for another try.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText

import com.alrilin.fishing_map_kotlin.GApplication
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

class SetCodeActivity : RxAppCompatActivity() {
    lateinit var loadingPopupView: LoadingPopupView
    lateinit var text: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_code)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()

        text = findViewById(R.id.activity_set_code_code)

        findViewById<View>(R.id.activity_set_code_done).setOnClickListener {  done() }
    }

    fun done() {
        val code = text.text.toString()
        // An empty code only shows a prompt and returns, so no request is sent and no loading
        // popup appears.
        if(Utils.isEmpty(code)){
            Msg.show(this,"请输入授权码")
            return
        }
        val gApp = GApplication.instance
        // getAppKey() must be non-null, or the !! throws before any request is made.
        val params = SR.getAllParm(
            GMap<String, Any>()
                .add("code", code)
                .add("applicationID", gApp.getAppKey()!!)
                .add("deviceName", gApp.getDeviceName())
                .add("deviceVer", gApp.deviceVer),
            true
        )
        loadingPopupView.show()
        // The loading popup is dismissed first in the callback whatever the outcome. On success,
        // finish() runs only when the MsgDone callback fires, not right after the response.
        SR().setActivity(this).getApi(ApiClient.instance.service.setCode(params)) {
            loadingPopupView.dismiss()
            if(it.isSuccess){
                Msg.notice(this, "授权成功",
                    object : MsgDone {
                        override fun done(dialog: DialogInterface?, msg: String?) {
                            finish()
                        }
                    }
                )
            }else{
                Msg.show(this, it.msg)
            }
        }

    }



    /**
     * The action-bar home arrow closes the screen and consumes the event; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 在这里处理返回按钮的点击事件
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
