package com.alrilin.fishing_map_kotlin.map

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetInfo
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Location permission granted, as the user does at the first start (before the main screen opens). */
internal fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** A GPS fix, as the location manager hands it to its listeners. */
internal fun gpsFix(lon: Double, lat: Double) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        longitude = lon
        latitude = lat
        time = System.currentTimeMillis()
    })
    waitUntil { true }
}

/** Saves a map marker through its editor (name typed, menu done), as a long-press "add marker" leads to. */
internal fun saveMarker(home: HomeFragment, name: String, lon: String, lat: String): String {
    val intent = Intent(RuntimeEnvironment.getApplication(), MapMarkerActivity::class.java)
        .putExtra("longitude", lon).putExtra("latitude", lat)
    val editor = Robolectric.buildActivity(MapMarkerActivity::class.java, intent).setup().get()
    waitUntil { editor.nameEditText.text.isNotEmpty() }   // the address from Api.geo comes first
    editor.nameEditText.setText(name)
    shadowOf(editor).clickMenuItem(R.id.menu_point_done)
    waitUntil { editor.isFinishing }
    val id = editor.id!!
    waitUntil { home.graphicsOverlay.graphics.any { it.attributes["id"] == id } }
    return id
}

@RunWith(AppRunner::class)
class MarkerTapTest {

    @Test
    fun tapSelectsTheMarkerEmptyMapDeselectsAndDeleteAsksFirst() {
        grantLocation()
        loginNewUser()
        val main = startMain()
        val home = main.homeFragment!!
        val mv = home.mapView
        gpsFix(120.101, 30.2)
        val id = saveMarker(home, "北岸", "120.1", "30.2")
        val panel = home.root.findViewById<View>(R.id.fragment_home_map_market_info_layout)

        mv.setViewpointCenterAsync(MapUtils.getPoint(120.1, 30.2), 5000.0)   // the marker in the middle
        val cx = mv.width / 2f
        val cy = mv.height / 2f
        tap(mv, cx, cy)
        assertTrue(mv.callout.isShowing)
        assertEquals("北岸", (mv.callout.content as TextView).text.toString())
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, main.navView.visibility)
        waitUntil { ExMapTargetInfo.marker?.attributes?.get("id") == id }

        tap(mv, cx + 40, cy)                // 40 px beside it: nothing there
        assertFalse(mv.callout.isShowing)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, main.navView.visibility)

        tap(mv, cx + 5, cy - 5)             // within the 10 px tolerance
        assertEquals(View.VISIBLE, panel.visibility)
        home.root.findViewById<View>(R.id.menu_market_info_tool_bar_del).performClick()
        val confirm = latestDialog()
        assertEquals("是否删除当前地图标记", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { home.graphicsOverlay.graphics.none { it.attributes["id"] == id } }
        assertEquals(View.GONE, panel.visibility)
        val mine = ApiClient.instance.service.myPoints().blockingFirst().data.orEmpty()
        assertTrue(mine.none { (it as Map<*, *>)["id"] == id })
    }
}
