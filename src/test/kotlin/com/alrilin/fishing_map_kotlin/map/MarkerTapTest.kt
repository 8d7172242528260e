/*
 * Checks how markers on the home map react to taps. A tap on a saved marker selects it with a
 * callout and an info panel, and a tap on empty map clears the selection. Deleting asks for
 * confirmation first, then removes the marker from the map and from the server. saveMarker creates
 * the marker through its editor and returns its id only once the map overlay shows a graphic with
 * that id, so later taps have something to hit.
 */
package com.alrilin.fishing_map_kotlin.map

import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.storedStrings
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetInfo
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Saves a map marker through its editor (name typed, menu done), as a long-press "add marker" leads to. */
internal fun saveMarker(home: HomeFragment, name: String, lon: String, lat: String): String {
    // newPoint opens the MapMarkerActivity editor at the given longitude and latitude strings; get
    // returns the activity itself.
    val editor = newPoint(MapMarkerActivity::class.java, lon, lat).get()
    editor.nameEditText.setText(name)
    shadowOf(editor).clickMenuItem(R.id.menu_point_done)
    waitUntil { editor.isFinishing }
    val id = editor.id!!
    // Overlay graphics carry the point id in their attributes, which is how this wait matches the
    // saved marker.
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
        // While a marker is selected the info panel takes the place of the bottom navigation,
        // which comes back on deselection below.
        assertEquals(View.GONE, main.navView.visibility)
        // The selected marker is also exposed through ExMapTargetInfo.marker; it is checked with a
        // wait and not with a plain assertion.
        waitUntil { ExMapTargetInfo.marker?.attributes?.get("id") == id }

        tap(mv, cx + 40, cy)                // 40 px beside it: nothing there
        assertFalse(mv.callout.isShowing)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, main.navView.visibility)

        tap(mv, cx + 5, cy - 5)             // within the 10 px tolerance
        assertEquals(View.VISIBLE, panel.visibility)
        home.root.findViewById<View>(R.id.menu_market_info_tool_bar_del).performClick()
        assertEquals("是否删除当前地图标记", shownMessage())
        confirmLatest()
        // The graphic is removed asynchronously; once it is gone, the server's myPoints list is
        // fetched to confirm that the point was deleted there too.
        waitUntil { home.graphicsOverlay.graphics.none { it.attributes["id"] == id } }
        assertEquals(View.GONE, panel.visibility)
        val mine = ApiClient.instance.service.myPoints().blockingFirst().data.orEmpty()
        // myPoints rows come back as untyped maps here, so the id is read by its key.
        assertTrue(mine.none { (it as Map<*, *>)["id"] == id })

        // the map reloaded with no marker left: the empty answer empties the cached markers too
        shadowOf(main).clickMenuItem(R.id.main_menu_reload)
        waitUntil { storedStrings("g_cache_my_points_key").isEmpty() }
    }
}
