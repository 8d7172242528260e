package com.alrilin.fishing_map_kotlin.ui.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.ShareType
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.MsgDone
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.blankj.utilcode.util.TimeUtils
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import java.util.Date

/**
 * Shares a point or a track to another user by mobile phone. Extras: "type" (ShareType), "shareMap"
 * (the JSON list of what is shared) and, for a track, "id".
 */
class ShareToMobilePhoneActivity : RxAppCompatActivity() {
    lateinit var loadingPopupView: LoadingPopupView
    lateinit var mobilePhone: EditText
    lateinit var rmk: EditText
    lateinit var days: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_to_mobile_phone)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        mobilePhone = findViewById(R.id.activity_share_to_mobile_phone_phone)
        rmk = findViewById(R.id.activity_share_to_mobile_phone_rmk)
        days = findViewById(R.id.activity_share_to_mobile_phone_days)
        findViewById<View>(R.id.activity_share_to_mobile_phone_done).setOnClickListener { share() }
    }

    fun share() {
        val phone = mobilePhone.text.toString().replace("-", "").trim()
        if (Utils.isEmpty(phone)) {
            Msg.show(this, "请填写接收人的手机号")
            return
        }
        val type = intent.getStringExtra("type") ?: ShareType.POINT.type
        val params = GMap<String, Any>().add("type", type)
            .add("shareMap", intent.getStringExtra("shareMap") ?: "[]")
            .add("mobilePhone", phone)
            .add("rmk", rmk.text.toString())
        intent.getStringExtra("id")?.let { params.add("id", it) }
        // An empty number of days leaves the share without an end date.
        val validDays = days.text.toString().toIntOrNull()
        if (validDays != null && validDays > 0) {
            params.add("endDate", TimeUtils.date2String(Date(System.currentTimeMillis() + validDays * 86400000L)))
        }
        val service = ApiClient.instance.service
        val api = if (type == ShareType.RECODE_TRACK.type) service.recodeTrackListShare(params) else service.pointShare(params)
        loadingPopupView.show()
        SR().setActivity(this).getApi(api) { vo ->
            loadingPopupView.dismiss()
            if (vo.isSuccess) {
                Msg.notice(this, "分享成功", object : MsgDone {
                    override fun done(dialog: DialogInterface?, msg: String?) {
                        finish()
                    }
                })
            } else {
                Msg.show(this, vo.msg)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
