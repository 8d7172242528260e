package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * Buying GMap access: the purchase opens an order, then the payment of that order is verified.
 */
class AttritionBuyTableActivity : RxAppCompatActivity() {
    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attrition_buy_table)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        // Why GMap is not available, as the last VIP check answered
        findViewById<TextView>(R.id.activity_attrition_buy_table_msg).text =
            SpHelper.get(G.G_GMAP_EXISTS_MSG, "gmap地图不可用")
        findViewById<View>(R.id.activity_attrition_buy_table_buy).setOnClickListener { buy() }
    }

    fun buy() {
        loadingPopupView.show()
        SR().setActivity(this).getApi(ApiClient.instance.service.purchase("vip")) { order ->
            if (!order.isSuccess || order.id == null) {
                loadingPopupView.dismiss()
                Msg.show(this, order.msg)
                return@getApi
            }
            SR().setActivity(this).getApi(ApiClient.instance.service.verifyPay(order.id!!)) { vo ->
                loadingPopupView.dismiss()
                Msg.show(this, if (vo.isSuccess) "支付成功" else vo.msg)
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
