/*
 * Helpers shared by the track tests. They drive the track screen, create tracks either on the
 * server or only in the phone's history, fill the share screen and read where the map is centred.
 * trackList builds the list-and-points pair that both uploadedTrack and offlineTrack start from.
 * Like the app, these helpers read the logged-in user from GApplication, so they must run after
 * login.
 */
package com.alrilin.fishing_map_kotlin.track

import android.view.View
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmMessage
import com.alrilin.fishing_map_kotlin.dom.RecodeTrack
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.typeAndConfirm
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackActivity
import com.alrilin.fishing_map_kotlin.ui.home.ShareToMobilePhoneActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.MapView
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.time.Duration
import java.util.Date
import java.util.UUID

/** The next GPS fix: the device clock runs 2 s on first, so that the location manager passes it on (the app goes by the wall clock). */
internal fun nextFix(longitude: Double, latitude: Double) = gpsFix(longitude, latitude, Duration.ofSeconds(2))

/** The track screen, opened from the map's track button. */
internal fun openTrackScreen(main: MainActivity): RecodeTrackActivity {
    // launchStarted takes the activity type from this function's return type, RecodeTrackActivity.
    main.homeFragment!!.root.findViewById<View>(R.id.home_map_recode_track).performClick()
    return launchStarted()
}

/**
 * Records a track on the track screen: switch on, name, one fix per point (the app drops fixes less
 * than a second apart, by the wall clock), switch off.
 */
internal fun record(screen: RecodeTrackActivity, name: String, vararg points: Pair<Double, Double>) {
    tap(screen.findViewById(R.id.activity_recode_track_current))
    typeAndConfirm(name)
    // The first position is sent at once, and each later one 1100 ms after the previous one, so
    // every position falls in a later whole second. Three points take about 2.2 s.
    points.forEachIndexed { i, (lon, lat) ->
        if (i > 0) Thread.sleep(1100)
        nextFix(lon, lat)
    }
    tap(screen.findViewById(R.id.activity_recode_track_current))
}

private fun trackList(name: String, points: Array<out Pair<Double, Double>>): Pair<RecodeTrackList, List<RecodeTrack>> {
    // "$lon" turns 120.0 into "120.0", the same text the tests compare longitudes against.
    val tracks = points.map { (lon, lat) -> RecodeTrack().apply { longitude = "$lon"; latitude = "$lat" } }
    // The list takes its coordinates from the first point, so an empty points array throws
    // NoSuchElementException. It also gets a fixed "1公里" distance and a random id, so repeated
    // uploads never clash.
    val list = RecodeTrackList().apply {
        id = UUID.randomUUID().toString()
        this.name = name
        crUID = GApplication.user!!.id
        crDate = Date()
        longitude = tracks.first().longitude
        latitude = tracks.first().latitude
        distance = "1公里"
        recodeTracks = tracks.toMutableList()
    }
    return list to tracks
}

/** A track the logged-in user recorded on another phone: uploaded as the app uploads it. Returns its id. */
internal fun uploadedTrack(name: String, vararg points: Pair<Double, Double>): String {
    val (list, tracks) = trackList(name, points)
    val gson = JsonUtil.gson
    // The "file" part carries the points as a JSON array in a randomly named text file. The "data"
    // part is a JSON object whose "data" value is itself a JSON string of list.copyWithoutTracks,
    // encoded twice. The backend decodes that inner string again.
    val parts = listOf(
        MultipartBody.Part.createFormData("file", "${UUID.randomUUID()}.txt", gson.toJson(tracks).toRequestBody("text/plain".toMediaTypeOrNull())),
        MultipartBody.Part.createFormData("data", gson.toJson(GMap<String, Any>().add("data", gson.toJson(list.copyWithoutTracks))))
    )
    // A refused upload, for example an id the server already holds, which it answers with
    // DATA_EXISTS, fails the test here.
    assertTrue(ApiClient.instance.service.recodeTrackListUpload(parts).blockingFirst().isSuccess)
    return list.id!!
}

/** A track the logged-in user recorded offline: in the phone's history, not yet uploaded. Returns its id. */
internal fun offlineTrack(name: String, vararg points: Pair<Double, Double>): String {
    val (list, _) = trackList(name, points)
    // This writes the key with this single entry, replacing any history already stored on the
    // phone.
    SpHelper.put("g_map_recode_list_hi_key", listOf(JsonUtil.gson.toJson(list)))
    return list.id!!
}

/** Fills the share screen the app opens with [phone] and shares; the success notice closes it. */
internal fun shareOnScreen(phone: String) {
    val share = launchStarted<ShareToMobilePhoneActivity>()
    share.findViewById<EditText>(R.id.activity_share_to_mobile_phone_phone).setText(phone)
    share.findViewById<View>(R.id.activity_share_to_mobile_phone_done).performClick()
    // The share must be answered with "分享成功", and confirming that notice is expected to finish the
    // screen.
    confirmMessage("分享成功")
    assertTrue(share.isFinishing)
}

/** The WGS84 centre of what the map shows. */
internal fun center(mapView: MapView): Point {
    // The midpoint is taken in the envelope's own spatial reference and only then projected to
    // WGS84. This gives the point at the centre of the screen rather than the average of the
    // corner latitudes.
    val e = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry as Envelope
    val c = Point((e.xMin + e.xMax) / 2, (e.yMin + e.yMax) / 2, e.spatialReference)
    return GeometryEngine.project(c, com.esri.arcgisruntime.geometry.SpatialReferences.getWgs84()) as Point
}

internal fun assertCenter(mapView: MapView, longitude: Double, latitude: Double) {
    val c = center(mapView)
    // A tolerance of 1e-6 degrees is roughly a tenth of a metre.
    assertEquals(longitude, c.x, 1e-6)
    assertEquals(latitude, c.y, 1e-6)
}
