package com.alrilin.fishing_map_kotlin.share

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.me.AboutActivity
import com.alrilin.fishing_map_kotlin.ui.me.AttritionBuyTableActivity
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class BuyAboutTest {
    @Test
    fun aboutShowsTheServersTextAndABuyIsAnsweredUnpaid() {
        loginNewUser()
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        waitUntil { main.findViewById<View>(R.id.fragment_me_about) != null }
        main.findViewById<View>(R.id.fragment_me_about).performClick()
        val text = launchStarted<AboutActivity>().findViewById<TextView>(R.id.activity_about_text)
        waitUntil { text.text.isNotEmpty() }
        assertEquals("钓点地图：记录钓点、渔获和地图标记，记录轨迹并分享给钓友。", text.text.toString())

        val buy = launch<AttritionBuyTableActivity>(Intent(app, AttritionBuyTableActivity::class.java)).get()
        buy.findViewById<View>(R.id.activity_attrition_buy_table_buy).performClick()
        waitUntil { shownMessage() == "订单未支付" }

        // Only the payment provider (here the test) marks an order paid, and paying grants no VIP
        val api = ApiClient.instance.service
        val order = api.purchase("vip").blockingFirst().id!!
        BackendServer.instance.setPaid(order)
        assertTrue(api.verifyPay(order).blockingFirst().isSuccess)
        assertEquals(ResultCode.FORBID, api.authVIPIsExists().blockingFirst().code)
    }
}
