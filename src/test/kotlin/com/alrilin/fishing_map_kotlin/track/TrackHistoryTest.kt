/*
 * Follows the user's tracks through their whole life. A track is uploaded to the server before the
 * app starts, then fetched into G.G_RECODE_TRACK_LIST_HI and listed. A second track is recorded
 * and uploaded, and the list is refreshed. The older track is opened on its own map screen and
 * then deleted. serverTracks asks the backend directly through the app's ApiClient, so the
 * assertions compare the app's lists with what the server really holds.
 */
package com.alrilin.fishing_map_kotlin.track

import android.location.LocationManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.awaitStarted
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.rowTitles
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIListViewActivity
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIMapActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.waitUntilWithClock
import com.esri.arcgisruntime.geometry.Polyline
import com.scwang.smart.refresh.layout.api.RefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class TrackHistoryTest {
    /** The names of the user's tracks the server holds, as the app asks for them. */
    private fun serverTracks(): List<String?> =
        ApiClient.instance.service.recodeTrackListGetIDList().blockingFirst().data!!.map { (it as Map<*, *>)["name"] as String? }

    @Test
    fun tracksAreUploadedListedFetchedShownAndDeleted() {
        grantLocation()
        loginNewUser()
        // The upload runs after login but before startMain, so the track exists only on the server
        // when the app starts.
        val earlier = uploadedTrack("水库轨迹", 120.2 to 30.2, 120.21 to 30.21, 120.22 to 30.2)
        val main = startMain()
        // A fresh login fetches the server's tracks with their points
        waitUntil { G.G_RECODE_TRACK_LIST_HI.any { it.id == earlier && it.recodeTracks?.size == 3 } }

        val screen = openTrackScreen(main)
        screen.findViewById<View>(R.id.activity_recode_track_show_hi_buttom).performClick()
        val listScreen = launchStarted<RecodeTrackHIListViewActivity>()
        val list = listScreen.findViewById<RecyclerView>(R.id.activity_recode_track_hi_list)
        assertEquals(listOf("水库轨迹"), rowTitles(list))

        // The two positions are 0.001° of longitude apart at 30° N, about 96 m.
        record(screen, "河边轨迹", 120.0 to 30.0, 120.001 to 30.0)
        // "1" is the updateState the backend puts on every track it accepts, so the wait ends only
        // once the app has stored the upload's answer.
        waitUntil { G.G_RECODE_TRACK_LIST_HI.any { it.name == "河边轨迹" && it.updateState == "1" } }
        assertEquals(setOf("水库轨迹", "河边轨迹"), serverTracks().toSet())

        (listScreen.findViewById<View>(R.id.activity_recode_track_hi_refreshLayout) as RefreshLayout).autoRefresh()
        waitUntilWithClock { list.adapter!!.itemCount == 2 }
        // The track recorded in this run lists above the one uploaded before the app started.
        assertEquals(listOf("河边轨迹", "水库轨迹"), rowTitles(list))

        // This counts the listeners the shadow LocationManager holds. Reading it before the map
        // screen opens lets the check after it closes prove that the screen removed every listener
        // it added.
        val locationListeners = { shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.size }
        val listening = locationListeners()
        // Row 1 is the uploaded reservoir track.
        itemView(list, 1).findViewById<View>(R.id.layout_content).performClick()
        val mapScreen = launch<RecodeTrackHIMapActivity>(awaitStarted<RecodeTrackHIMapActivity>())
        val map = mapScreen.get()
        // single() fails if the map shows more than one overlay or graphic. The polyline's first
        // part must hold the three uploaded longitudes in order.
        val line = map.findViewById<com.esri.arcgisruntime.mapping.view.MapView>(R.id.activity_recode_track_hi_map)
            .graphicsOverlays.single().graphics.single().geometry as Polyline
        assertEquals(listOf(120.2, 120.21, 120.22), line.parts[0].points.map { it.x })
        // The track's own coordinates are those of its first point (see trackList), so the map is
        // expected to centre on 120.2, 30.2.
        assertCenter(map.mapView, 120.2, 30.2)
        mapScreen.pause().stop().destroy() // the track map closed: its location updates end with it
        assertEquals(listening, locationListeners())

        itemView(list, 1).findViewById<View>(R.id.layout_list_view_item_delete).performClick()
        confirmLatest()
        // The deleted track must be gone from the adapter, from the server and from the app's
        // global list, leaving only the track recorded here.
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("河边轨迹"), rowTitles(list))
        assertEquals(listOf("河边轨迹"), serverTracks())
        assertEquals(listOf("河边轨迹"), G.G_RECODE_TRACK_LIST_HI.map { it.name })
    }
}
