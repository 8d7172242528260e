package com.alrilin.fishing_map_kotlin.points

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointListActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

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
}
