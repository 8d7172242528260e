/*
 * Drives the home screen's map-switch control for a new user. The backend refuses every VIP check,
 * so the test expects the app to start on TianDiTu layers, to store "tdt" when the first list
 * entry is picked, and to show a refusal when the second is picked. That refusal leads to the buy
 * screen, whose order is never paid, so nothing changes. The test then waits until tile files stop
 * appearing, checks that only TianDiTu tiles were cached, and clears both cache folders through
 * the settings screen.
 */
package com.alrilin.fishing_map_kotlin.track

import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.latestDialog
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.map.TianDiTuLayer
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.me.AttritionBuyTableActivity
import com.alrilin.fishing_map_kotlin.ui.me.MeSettingActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AppRunner::class)
class MapSwitchTest {
    /**
     * File.list() gives null when the folder does not exist or is not a folder, so a cache folder
     * that was never created reads as an empty list rather than failing the comparisons below.
     */
    private fun files(path: String): List<String> = File(path).list()?.toList() ?: emptyList()

    @Test
    fun gmapIsRefusedWithoutVipTheBuyStaysUnpaidTdtIsStoredAndTheTileCacheIsCleared() {
        loginNewUser()
        val main = startMain()
        val home = main.homeFragment!!
        val refusal = "未开通VIP授权，不能使用该地图"
        // This text must match the backend's answer to "user/vip/isExists" character for
        // character, since the wait compares the stored message by equality.
        waitUntil { SpHelper.sp.getString("g_map_exists_msg", "") == refusal } // the VIP check at start refused
        // all on an empty layer list is also true, so this only proves that no other kind of layer
        // is present.
        assertTrue(home.mapView.map!!.operationalLayers.all { it is TianDiTuLayer }) // opened on TDT
        val changeMap = home.root.findViewById<View>(R.id.home_map_change_map)

        changeMap.performClick()
        pickInLatestList(0) // 天地图
        assertEquals("tdt", SpHelper.sp.getString("map_type_key", ""))
        assertTrue(home.mapView.map!!.operationalLayers.all { it is TianDiTuLayer })

        changeMap.performClick()
        // The list dialog is kept so that assertNotSame proves that picking GMap opened a new
        // dialog, the refusal, instead of leaving the list on top.
        val list = latestDialog()
        pickInLatestList(1) // GMap
        assertNotSame(list, latestDialog())
        assertEquals(refusal, shownMessage())
        confirmLatest() // to the buy screen, which tells why; a buy stays unpaid and unlocks nothing
        val buy = launchStarted<AttritionBuyTableActivity>()
        assertEquals(refusal, buy.findViewById<TextView>(R.id.activity_attrition_buy_table_msg).text.toString())
        buy.findViewById<View>(R.id.activity_attrition_buy_table_buy).performClick()
        // The backend answers "订单未支付" for any order that setPaid never marked, and this test never
        // marks one.
        waitUntil { shownMessage() == "订单未支付" }
        assertFalse(SpHelper.find("g_map_exists"))
        assertEquals("tdt", SpHelper.sp.getString("map_type_key", ""))
        assertTrue(home.mapView.map!!.operationalLayers.all { it is TianDiTuLayer })

        // The map view asked the TianDiTu layer for the tiles it shows: they are cached on disk
        var cached = emptyList<String>()
        // Each pass lists both folders and sleeps 300 ms, and it passes only when two passes in a
        // row see the same names and at least one name starts with "tdt_". For example, passes
        // that see [tdt_a], then [tdt_a, tdt_b], then [tdt_a, tdt_b] finish on the third, once
        // tile writing has settled.
        waitUntil {
            val now = files(G.G_PATH_MAP_CACHE) + files(G.G_PATH_MAP_CACHE_GMAP)
            (now == cached && now.any { it.startsWith("tdt_") }).also { cached = now; Thread.sleep(300) }
        }
        assertEquals(emptyList<String>(), files(G.G_PATH_MAP_CACHE_GMAP)) // no GMap tile fetched
        // Robolectric's shadow delivers this menu item to the main activity as if the user had
        // chosen it.
        shadowOf(main).clickMenuItem(R.id.main_menu_me_setting)
        val setting = launchStarted<MeSettingActivity>()
        setting.findViewById<View>(R.id.activity_me_setting_clear_map_cache).performClick()
        // The clear-cache button first shows the cache size and clears only once the dialog is
        // confirmed.
        assertTrue(shownMessage()!!.startsWith("缓存大小:"))
        confirmLatest()
        assertEquals(emptyList<String>(), files(G.G_PATH_MAP_CACHE) + files(G.G_PATH_MAP_CACHE_GMAP))
    }
}
