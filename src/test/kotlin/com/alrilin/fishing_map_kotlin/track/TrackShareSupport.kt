package com.alrilin.fishing_map_kotlin.track

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.RecodeTrack
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackActivity
import com.alrilin.fishing_map_kotlin.ui.home.ShareToMobilePhoneActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Date
import java.util.UUID

internal val app get() = RuntimeEnvironment.getApplication()

/** The dialog shown last: Msg and the XPopup stand-in both show android.app.AlertDialog. */
internal fun lastDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

internal fun lastMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

internal fun AlertDialog.ok() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil { true }
}

/** Types [text] into the input dialog shown last and confirms it. */
internal fun typeAndConfirm(text: String) {
    val dialog = lastDialog()
    (shadowOf(dialog).view as EditText).setText(text)
    dialog.ok()
}

/** Picks entry [position] of the list dialog shown last. */
internal fun pick(position: Int) {
    shadowOf(lastDialog()).clickOnItem(position)
    waitUntil { true }
}

/** A finger tap: the view is pressed while it is clicked (the app's switches act on pressed taps only). */
internal fun tap(view: View) {
    view.isPressed = true
    view.performClick()
    view.isPressed = false
    waitUntil { true }
}

/**
 * Waits until the app starts a [T] (perhaps after a server reply) and launches it. Robolectric keeps
 * one queue of started activities for the whole app: others in it (a permission screen, the main
 * screen after login) are passed over.
 */
internal inline fun <reified T : Activity> awaitLaunch(): T {
    var intent: Intent? = null
    waitUntil {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach {
            if (it.component?.className == T::class.java.name) intent = it
        }
        intent != null
    }
    return launch<T>(intent!!).get()
}

/** Like waitUntil, but lets the device clock run too (animations, delayed posts). */
internal fun settleUntil(done: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    done()
}

/** Row [index] of a list once it is bound and laid out. */
internal fun row(list: RecyclerView, index: Int): View {
    var view: View? = null
    waitUntil {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        view = list.findViewHolderForAdapterPosition(index)?.itemView
        view != null
    }
    return view!!
}

/** The titles a list of ListViewItem rows shows. */
internal fun titles(list: RecyclerView): List<String> =
    (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.layout_list_view_item_title).text.toString() }

/** Grants the location permissions the manifest declares, as the user would at the prompt. */
internal fun grantLocation() =
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** A GPS fix reaching the app through LocationManager, 2 s (device clock) after the one before. */
internal fun fix(longitude: Double, latitude: Double) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.longitude = longitude
        this.latitude = latitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    waitUntil { true }
}

/** The track screen, opened from the map's track button. */
internal fun openTrackScreen(main: MainActivity): RecodeTrackActivity {
    main.homeFragment!!.root.findViewById<View>(R.id.home_map_recode_track).performClick()
    return awaitLaunch()
}

/**
 * Records a track on the track screen: switch on, name, one fix per point (the app drops fixes less
 * than a second apart, by the wall clock), switch off.
 */
internal fun record(screen: RecodeTrackActivity, name: String, vararg points: Pair<Double, Double>) {
    tap(screen.findViewById(R.id.activity_recode_track_current))
    typeAndConfirm(name)
    points.forEachIndexed { i, (lon, lat) ->
        if (i > 0) Thread.sleep(1100)
        fix(lon, lat)
    }
    tap(screen.findViewById(R.id.activity_recode_track_current))
}

private fun trackList(name: String, points: Array<out Pair<Double, Double>>): Pair<RecodeTrackList, List<RecodeTrack>> {
    val tracks = points.map { (lon, lat) -> RecodeTrack().apply { longitude = "$lon"; latitude = "$lat" } }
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
    val parts = listOf(
        MultipartBody.Part.createFormData("file", "${UUID.randomUUID()}.txt", gson.toJson(tracks).toRequestBody("text/plain".toMediaTypeOrNull())),
        MultipartBody.Part.createFormData("data", gson.toJson(GMap<String, Any>().add("data", gson.toJson(list.copyWithoutTracks))))
    )
    assertTrue(ApiClient.instance.service.recodeTrackListUpload(parts).blockingFirst().isSuccess)
    return list.id!!
}

/** A track the logged-in user recorded offline: in the phone's history, not yet uploaded. Returns its id. */
internal fun offlineTrack(name: String, vararg points: Pair<Double, Double>): String {
    val (list, _) = trackList(name, points)
    com.alrilin.fishing_map_kotlin.utils.SpHelper.put("g_map_recode_list_hi_key", listOf(JsonUtil.gson.toJson(list)))
    return list.id!!
}

/** Fills the share screen the app opens with [phone] and shares; the success notice closes it. */
internal fun shareOnScreen(phone: String) {
    val share = awaitLaunch<ShareToMobilePhoneActivity>()
    share.findViewById<EditText>(R.id.activity_share_to_mobile_phone_phone).setText(phone)
    share.findViewById<View>(R.id.activity_share_to_mobile_phone_done).performClick()
    waitUntil { lastMessage() == "分享成功" }
    lastDialog().ok()
    assertTrue(share.isFinishing)
}

/** The WGS84 centre of what the map shows. */
internal fun center(mapView: MapView): Point {
    val e = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY).targetGeometry as Envelope
    val c = Point((e.xMin + e.xMax) / 2, (e.yMin + e.yMax) / 2, e.spatialReference)
    return GeometryEngine.project(c, com.esri.arcgisruntime.geometry.SpatialReferences.getWgs84()) as Point
}

internal fun assertCenter(mapView: MapView, longitude: Double, latitude: Double) {
    val c = center(mapView)
    assertEquals(longitude, c.x, 1e-6)
    assertEquals(latitude, c.y, 1e-6)
}
