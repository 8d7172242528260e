package com.alrilin.fishing_map_kotlin.points

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.center.ChooseFishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.center.PointImageActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointInfoListActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointListActivity
import com.alrilin.fishing_map_kotlin.ui.me.MapMarkerListActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import com.alrilin.fishing_map_kotlin.waitUntil
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** Opens a point editor for a new point at the given place, as the map's long press does. */
internal fun <T : BasePointActivity> newPoint(cls: Class<T>, lon: String = "120.15", lat: String = "30.25"): ActivityController<T> {
    val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("longitude", lon).putExtra("latitude", lat)
    val c = Robolectric.buildActivity(cls, intent).setup()
    // the empty name is filled from Api.geo; wait for it so it doesn't overwrite the typed name
    waitUntil { c.get().nameEditText.text.isNotEmpty() }
    return c
}

/** waitUntil that also lets the main looper's clock run on (animations and delayed posts, e.g. SmartRefresh's autoRefresh). */
internal fun waitTimed(done: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    done()
}

internal fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

internal fun confirmLatest() {
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil { true }
}

/** Texts of the rows a RecyclerView shows (title views of layout_list_view_item). */
internal fun rowTitles(list: RecyclerView): List<String> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.layout_list_view_item_title).text.toString() }
}

/** Setup only: a point of the logged-in user saved straight through Api.pointSave (optionally with one image). */
internal fun serverPoint(type: String, name: String, lon: String, lat: String, vararg more: Pair<String, Any>, image: ByteArray? = null): String {
    val id = UUID.randomUUID().toString()
    val files = if (image == null) emptyList() else listOf(mapOf("id" to UUID.randomUUID().toString(), "fileName" to "$id.jpg"))
    val bo = mapOf("id" to id, "__status" to "add", "name" to name, "longitude" to lon, "latitude" to lat, "files" to files) + more
    val parts = mutableListOf(MultipartBody.Part.createFormData("data", JsonUtil.gson.toJson(mapOf("boData" to bo))))
    if (image != null) parts.add(MultipartBody.Part.createFormData("$id.jpg", "$id.jpg", image.toRequestBody()))
    ApiClient.instance.service.pointSave(parts, type).blockingFirst()
    return id
}

internal fun mapMarkerIds(main: MainActivity): List<Any?> = main.homeFragment!!.graphicsOverlay.graphics.map { it.attributes["id"] }

@RunWith(AppRunner::class)
class FishingPointTest {

    @Test
    fun fishingPointIsSavedLocallyUploadedAndListed() {
        loginNewUser()
        val main = startMain()
        val c = newPoint(FishingPointActivity::class.java)
        val editor = c.get()
        editor.nameEditText.setText("东湖北岸")
        // point type through the OptionPicker dialog
        editor.findViewById<View>(R.id.activity_fishing_point_pointtype_layout).performClick()
        val picker = latestDialog()
        picker.listView.performItemClick(null, 1, 1L)
        confirmLatest()
        assertEquals("收费", editor.pointtype.text.toString())
        // main fish through ChooseTagsActivity, result 11
        editor.findViewById<View>(R.id.activity_fishing_point_mainfishtype_layout).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult
        val tags = launch<ChooseTagsActivity>(asked.intent).get()
        val tagsView = tags.findViewById<TagContainerLayout>(R.id.activity_choose_tags)
        val carp = (0 until tagsView.childCount).first { tagsView.getTagText(it) == "鲤鱼" }
        tagsView.getTagView(carp).performClick()
        shadowOf(tags).clickMenuItem(R.id.menu_done)
        assertTrue(tags.isFinishing)
        shadowOf(editor).receiveResult(asked.intent, shadowOf(tags).resultCode, shadowOf(tags).resultIntent)
        assertEquals("鲤鱼", editor.mainfishtype.text.toString())

        c.pause()  // auto-save
        val id = editor.id!!
        val stored = SpHelper.get<MutableList<String>>("g_point_info_list_key", ArrayList()).single { id in it }
        assertTrue(stored, "东湖北岸" in stored && "收费" in stored && "鲤鱼" in stored)

        c.resume()
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }
        assertTrue(SpHelper.get<MutableList<String>>("g_point_info_list_key", ArrayList()).none { id in it })
        waitUntil { id in mapMarkerIds(main) }
        val marker = main.homeFragment!!.graphicsOverlay.graphics.first { it.attributes["id"] == id }
        assertEquals("fishingPoint", marker.attributes["type"])

        val list = Robolectric.buildActivity(FishingPointListActivity::class.java).setup().get()
        waitTimed { list.datas.isNotEmpty() }
        assertEquals(listOf("东湖北岸"), rowTitles(list.recyclerView))
    }

    @Test
    fun catchRecordTakesItsFishingPointFromTheChooser() {
        loginNewUser()
        val near = serverPoint("fishingPoint", "南湾水库", "120.151", "30.251")
        serverPoint("fishingPoint", "远处钓点", "121.0", "31.0")
        val editor = newPoint(FishingPointInfoActivity::class.java).get()
        editor.rmkEditText.setText("三斤鲤鱼")
        // without a fishing point the upload is held back
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        assertEquals("请选择所属钓点", shadowOf(latestDialog()).message)
        confirmLatest()
        assertFalse(editor.isFinishing)

        editor.findViewById<View>(R.id.activity_fishing_point_info_fish_point_layout).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult
        val chooser = launch<ChooseFishingPointActivity>(asked.intent).get()
        waitTimed { chooser.datas.size == 2 }
        assertEquals(listOf("南湾水库", "远处钓点"), chooser.datas.map { it.title })
        chooser.listView.performItemClick(null, 0, 0L)
        shadowOf(editor).receiveResult(asked.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertEquals("南湾水库", editor.fish_point.text.toString())
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }

        val list = Robolectric.buildActivity(FishingPointInfoListActivity::class.java).setup().get()
        waitTimed { list.datas.isNotEmpty() }
        val record = (list.datas.single().obj as PointInfo).pointInfoMain
        assertEquals(listOf(editor.id, near, "南湾水库", "三斤鲤鱼"), listOf(record.id, record.pointID, record.pointName, record.rmk))
    }

    @Test
    fun mapMarkerIsUploadedToTheMapAndItsList() {
        loginNewUser()
        val main = startMain()
        val editor = newPoint(MapMarkerActivity::class.java, "120.4", "30.5").get()
        editor.nameEditText.setText("停车点")
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }
        waitUntil { editor.id in mapMarkerIds(main) }
        assertEquals("mapMarker", main.homeFragment!!.graphicsOverlay.graphics.first { it.attributes["id"] == editor.id }.attributes["type"])

        val list = Robolectric.buildActivity(MapMarkerListActivity::class.java).setup().get()
        waitTimed { list.datas.isNotEmpty() }
        assertEquals(listOf("停车点"), rowTitles(list.recyclerView))
        cell(list.recyclerView, 0).findViewById<View>(R.id.layout_content).performClick()
        val opened = launch<MapMarkerActivity>(nextStarted(list)).get()
        waitUntil { opened.nameEditText.text.toString() == "停车点" }
    }

    @Test
    fun uploadOfAPointTheServerAlreadyHoldsCountsAsDone() {
        loginNewUser()
        startMain()
        val c = newPoint(MapMarkerActivity::class.java)
        val first = c.get()
        first.nameEditText.setText("渡口")
        c.pause().resume()
        // the same local point open a second time, as from the Centre tab
        val second = launch<MapMarkerActivity>(Intent(first, MapMarkerActivity::class.java)
            .putExtra("id", first.id).putExtra("isLocal", true)).get()
        shadowOf(first).clickMenuItem(R.id.menu_point_done)
        waitUntil { first.isFinishing }
        // the server answers 202 (DATA_EXISTS): the app takes it as uploaded and drops the local copy
        shadowOf(second).clickMenuItem(R.id.menu_point_done)
        waitUntil { second.isFinishing }
        assertTrue(SpHelper.get<MutableList<String>>("g_point_info_list_key", ArrayList()).none { first.id!! in it })
    }

    @Test
    fun editOfAnUploadedPointSendsTheChangesAndTheDeletedImage() {
        val media = installMediaStore()
        loginNewUser()
        startMain()
        val id = serverPoint("mapMarker", "旧名字", "120.5", "30.6", image = ByteArrayOutputStream().also { writeJpeg(it) }.toByteArray())
        fun open() = launch<MapMarkerActivity>(Intent(RuntimeEnvironment.getApplication(), MapMarkerActivity::class.java)
            .putExtra("id", id).putExtra("isLocal", false)).get().also { e -> waitUntil { e.nameEditText.text.isNotEmpty() } }
        val editor = open()
        val old = editor.images[0]
        editor.nameEditText.setText("新名字")
        cell(editor.recyclerView, 0).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
        val viewer = launch<PointImageActivity>(nextStarted(editor)).get()
        shadowOf(viewer).clickMenuItem(R.id.menu_delete)
        confirmLatest()
        assertEquals(1, editor.images.size)
        albumPhoto(media, "30/1,36/1,0/1", "120/1,30/1,0/1")
        pickFromAlbum(editor, 1)
        val added = editor.images[0]
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }

        val reopened = open()
        assertEquals("新名字", reopened.nameEditText.text.toString())
        val image = reopened.images.single { !it.isAddImage }
        assertEquals(added.id, image.id)
        assertTrue(added.binaryFile!!.contentEquals(URL(image.image).readBytes()))
        assertTrue(old.id != image.id)
    }
}
