/*
 * Exercises the home map's marker panel against points placed on the server beforehand. tapMap
 * turns a WGS84 coordinate into a screen pixel from the map's visible extent and taps there. The
 * single test uses it twice, once on a point with a picture and a catch record and once on a plain
 * point. Between the taps it checks the panel's text, tags, image viewer and record list, and
 * opens the point and record editors from it. The second tap checks that a record row bound again
 * for another point keeps none of the first point's picture.
 */
package com.alrilin.fishing_map_kotlin.points

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantDevice
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.serverPoint
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetFishingPointInfo
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetInfo
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.writeJpeg
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream

/** A finger tap on the map at a WGS84 place: its screen position from the map's current extent and size. */
internal fun tapMap(mapView: MapView, lon: Double, lat: Double) {
    // The bounding-geometry viewpoint gives the visible extent as an envelope in the map's own
    // spatial reference, so the pixel math below works for whatever projection the map uses.
    val e = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry as Envelope
    // The WGS84 point is projected into the envelope's reference first, because xMin/xMax and
    // yMin/yMax are in those units, not degrees.
    val p = GeometryEngine.project(Point(lon, lat, SpatialReferences.getWgs84()), e.spatialReference!!) as Point
    // Linear interpolation across the width: with xMin 0, xMax 100, p.x 25 and a 400 px wide view,
    // x comes out as 100 px.
    val x = ((p.x - e.xMin) / (e.xMax - e.xMin) * mapView.width).toFloat()
    // Screen y grows downward while map y grows northward, so the distance is measured from yMax:
    // a point at yMax lands on row 0 and one at yMin lands on the bottom edge.
    val y = ((e.yMax - p.y) / (e.yMax - e.yMin) * mapView.height).toFloat()
    tap(mapView, x, y)
}

@RunWith(AppRunner::class)
class MapPanelTest {

    /**
     * Tapping the two markers in turn fills the panel for each; the record list filled by the
     * first tap is what the second tap must replace.
     */
    @Test
    fun markerTapShowsThePanelWithItsImageAndCatchRecords() {
        grantDevice()
        loginNewUser()
        // One JPEG is encoded once and attached to both the point and its catch record, so the
        // panel has a picture to show in both places.
        val jpeg = ByteArrayOutputStream().also { writeJpeg(it) }.toByteArray()
        // The extra pairs become point attributes; mainFishType is a comma-separated string that
        // the panel turns into separate tags.
        val fp = serverPoint("fishingPoint", "南湾水库", "120.2", "30.3", "ascription" to "南湾", "pointType" to "收费",
            "mainFishType" to "鲤鱼,草鱼", "rmk" to "北岸", image = jpeg)
        // The record is linked to the first point through pointID, which is how it reaches that
        // point's record list.
        serverPoint("fishingPointInfo", "钓获一", "120.25", "30.35", "pointID" to fp, "pointName" to "南湾水库", "rmk" to "三斤鲤鱼", image = jpeg)
        // The second point and its record have no image, which is what the final assertion relies
        // on.
        val fp2 = serverPoint("fishingPoint", "西坝", "120.5", "30.3")
        serverPoint("fishingPointInfo", "钓获二", "120.5", "30.3", "pointID" to fp2, "pointName" to "西坝")
        val main = startMain()
        gpsFix(120.2, 30.3)
        val home = main.homeFragment!!
        // The tap only hits a marker once both markers are drawn, so the test waits for their ids
        // on the map first.
        waitUntil { fp in mapMarkerIds(main) && fp2 in mapMarkerIds(main) }

        tapMap(home.mapView, 120.2, 30.3)
        val panel = ExMapTargetInfo
        // The title changes only when the panel has been filled for the tapped point, so it serves
        // as the readiness signal for the checks that follow.
        waitUntil { panel.title.text == "南湾水库" }
        assertEquals(View.VISIBLE, panel.homeMapTargetInfoLayout.visibility)
        assertEquals("钓点", panel.typeText.text)
        // The detail text itself is the failure message; ascription, point type and remark must
        // all appear in it.
        assertTrue(panel.detail.text.toString(), listOf("南湾", "收费", "北岸").all { it in panel.detail.text })
        // "鲤鱼,草鱼" split at the comma gives the two tags in their original order.
        assertEquals(listOf("鲤鱼", "草鱼"), panel.tagsView.tags)
        assertEquals(1, panel.images.size)
        itemView(panel.imagesRecyclerView, 0).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
        // The image click opens a dialog whose content view's first child is the ImageView that
        // displays the picture.
        val viewer = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        waitUntil { viewer.drawable != null } // the viewer shows the picture
        viewer.performClick()
        // The record list loads separately from the panel header, so it is awaited before the
        // editor is opened.
        waitUntil { panel.pointInfoList.size == 1 }
        panel.toolbarView.findViewById<View>(R.id.menu_market_info_tool_bar_detail).performClick()
        val opened = launchStarted<FishingPointActivity>()
        // The editor loads the point's data after it starts, so the name field is polled rather
        // than read at once.
        waitUntil { opened.nameEditText.text.toString() == "南湾水库" }

        // the catch record's sub-panel and its editor
        val recordImage = { itemView(panel.pointInfoListView, 0).findViewById<ImageView>(R.id.layout_market_info_fishing_point_info_item_image) }
        waitUntil { recordImage().drawable != null }
        // Clicking the record row swaps in the record sub-panel, checked right after without
        // waiting.
        itemView(panel.pointInfoListView, 0).findViewById<View>(R.id.layout_market_info_fishing_point_info_item_layout).performClick()
        val sub = ExMapTargetFishingPointInfo
        assertEquals(View.VISIBLE, sub.fishingPointInfoLayout.visibility)
        assertEquals("南湾水库", sub.fishingPointInfoTitle.text)
        main.findViewById<View>(R.id.fragment_home_target_fishing_point_info_show).performClick()
        val record = launchStarted<FishingPointInfoActivity>()
        // The record editor shows the remark the record was stored with on the server.
        waitUntil { record.rmkEditText.text.toString() == "三斤鲤鱼" }

        // another point whose record has no picture: its row shows none, not the last row's
        home.mapView.setViewpointCenterAsync(MapUtils.getPoint(120.5, 30.3), 5000.0)
        tapMap(home.mapView, 120.5, 30.3)
        // Waiting for the single row to name 钓获二 confirms the list was replaced, not appended to.
        waitUntil { panel.pointInfoList.singleOrNull()?.pointInfoMain?.name == "钓获二" }
        assertEquals(null, recordImage().drawable)
    }
}
