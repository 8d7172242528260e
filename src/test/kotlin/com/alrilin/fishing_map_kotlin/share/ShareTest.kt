/*
 * Helpers and tests for sharing a point or a track from one account to another, and for what the
 * receiver sees. sharePoint and shareTrack run on the sender's screens and finish the share on the
 * share screen. openShareToMe opens the receiver's shared-with-me panel and waits for the expected
 * first row. Each test shares as the sender, logs in as the receiver and restarts the main screen.
 * It then checks the unread badge, the map drawing, and that tapping a row marks it read and
 * centres the map on it. The track test restarts again to check that stored and server tracks
 * merge without drawing the track twice, and that the row's switch hides and shows it.
 */
package com.alrilin.fishing_map_kotlin.share

import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.login
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.register
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.track.assertCenter
import com.alrilin.fishing_map_kotlin.track.offlineTrack
import com.alrilin.fishing_map_kotlin.track.shareOnScreen
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIMapActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The sender shares a new map marker from its editor (menu_point_share uploads it first) to [phone]. */
internal fun sharePoint(name: String, phone: String, longitude: String = "120.3", latitude: String = "30.4") {
    // newPoint opens a new map-marker editor at the given coordinates; only its name is filled
    // before sharing.
    val marker = newPoint(MapMarkerActivity::class.java, longitude, latitude).get()
    marker.nameEditText.setText(name)
    shadowOf(marker).clickMenuItem(R.id.menu_point_share)
    shareOnScreen(phone)
}

/** The sender shares a track recorded offline from its map screen (the share uploads it first) to [phone]. */
internal fun shareTrack(id: String, phone: String) {
    // The track map screen is opened on the stored offline track by its id.
    val map = launch<RecodeTrackHIMapActivity>(Intent(app, RecodeTrackHIMapActivity::class.java).putExtra("id", id)).get()
    shadowOf(map).clickMenuItem(R.id.menu_recode_track_map_share_phone)
    shareOnScreen(phone)
    // After the share, the stored track's updateState is "1", set by the upload the share performs
    // first.
    assertEquals("1", G.G_RECODE_TRACK_LIST_HI.single { it.id == id }.updateState)
}

/**
 * Opens the shared-with-me panel of the map; returns its first row once it shows [title] (the panel
 * shows the rows cached on the phone until the server answers).
 */
internal fun openShareToMe(main: MainActivity, title: String): View {
    val home = main.homeFragment!!
    // Opening the panel starts the request for the shared rows; until the server answers, rows
    // cached on the phone are shown.
    home.root.findViewById<View>(R.id.home_map_share_to_me).performClick()
    val list = home.root.findViewById<RecyclerView>(R.id.fragment_home_share_to_me_list)
    // Both one row and the expected title are required, so a stale cached row does not end the
    // wait early.
    waitUntil { list.adapter!!.itemCount == 1 && itemView(list, 0).title() == title }
    return itemView(list, 0)
}

/**
 * Reads a shared-with-me row's title text as a plain string.
 */
private fun View.title() = findViewById<TextView>(R.id.fragment_home_share_to_me_item_title).text.toString()

/**
 * The unread count shown on the share-to-me badge; the badge view must already exist.
 */
private fun HomeFragment.badge() = shareToMeBadge!!.getBadgeNumber()

@RunWith(AppRunner::class)
class ShareTest {
    @Test
    fun aSharedPointReachesTheReceiverAndATapMarksItRead() {
        // The receiver is registered before the sender logs in, so sharing has an account to
        // target.
        val receiver = register()
        loginNewUser()
        startMain()
        sharePoint("大坝钓点", receiver)

        // Logging in as the receiver and starting the main screen again loads that account's
        // shares.
        login(receiver)
        val main = startMain()
        val home = main.homeFragment!!
        // One unread share shows as badge 1, and the shared marker is drawn on the home map.
        waitUntil { home.badge() == 1 && home.graphicsOverlay.graphics.isNotEmpty() }
        val item = openShareToMe(main, "大坝钓点")
        assertEquals("地图标记", item.findViewById<TextView>(R.id.fragment_home_share_to_me_item_type).text.toString())
        item.findViewById<View>(R.id.fragment_home_share_to_me_item_layout).performClick()
        // Tapping the row marks the share read, bringing the badge to 0, and centres the map on
        // the marker's coordinates.
        waitUntil { home.badge() == 0 }
        assertCenter(home.mapView, 120.3, 30.4)
    }

    @Test
    fun aSharedTrackIsDrawnOnceForTheReceiverAndItsRowSwitchHidesIt() {
        val receiver = register()
        loginNewUser()
        // The track runs from 121.0,31.0 to 121.01,31.0; its start is where the map is centred
        // after the tap.
        val id = offlineTrack("湖边轨迹", 121.0 to 31.0, 121.01 to 31.0)
        startMain()
        shareTrack(id, receiver)

        login(receiver)
        var main = startMain()
        // The shared track is drawn as one graphic on its own overlay, and its share is unread.
        waitUntil { main.homeFragment!!.shareRecodeTrackOverlayer.graphics.size == 1 && main.homeFragment!!.badge() == 1 }
        val item = openShareToMe(main, "湖边轨迹")
        // Track rows show a switch that point rows do not.
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.fragment_home_share_to_me_item_switch).visibility)
        item.findViewById<View>(R.id.fragment_home_share_to_me_item_layout).performClick()
        waitUntil { main.homeFragment!!.badge() == 0 }
        assertCenter(main.homeFragment!!.mapView, 121.0, 31.0)

        // The app opened again: the stored shared tracks and the server's (now read) are merged
        val stored = SpHelper.sp.getString("g_map_recode_list_hi_share_key", "")
        main = startMain()
        // The stored string changes once the server's list, now read, is merged in and saved, so
        // the check waits for that change.
        waitUntil { SpHelper.sp.getString("g_map_recode_list_hi_share_key", "") != stored }
        val overlay = main.homeFragment!!.shareRecodeTrackOverlayer
        // After the merge the track is still drawn once, not once from storage and once from the
        // server.
        assertEquals(1, overlay.graphics.size)

        val switch = openShareToMe(main, "湖边轨迹").findViewById<Switch>(R.id.fragment_home_share_to_me_item_switch)
        // A shared track starts switched on, matching the graphic already drawn.
        assertTrue(switch.isChecked)
        tap(switch)
        // Switching off removes the track's graphic at once, and switching on again draws it
        // again.
        assertEquals(0, overlay.graphics.size)
        tap(switch)
        assertEquals(1, overlay.graphics.size)
    }
}
