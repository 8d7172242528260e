/*
 * Runs fishing points, catch records and map markers through their editors: a local save on pause,
 * the upload from the done menu item, the marker that then appears on the map, and the lists that
 * show uploaded points. A catch record must name a fishing point picked from a chooser that lists
 * the user's server points, and a failed refresh there leaves that list empty. Other tests reopen
 * a point in a second editor or edit an uploaded one. They check that an upload the server already
 * holds counts as done, and that image changes reach the server.
 */
package com.alrilin.fishing_map_kotlin.points

import android.content.Intent
import android.view.View
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.PASSWORD
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.albumPhoto
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.refuseTheAutomaticLogin
import com.alrilin.fishing_map_kotlin.returnResult
import com.alrilin.fishing_map_kotlin.rowTitles
import com.alrilin.fishing_map_kotlin.serverPoint
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.storedStrings
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.center.ChooseFishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.center.PointImageActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointInfoListActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointListActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.waitUntilWithClock
import com.alrilin.fishing_map_kotlin.writeJpeg
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * Returns the id attribute of every graphic on the home map overlay; the main screen must already
 * be started, or homeFragment!! throws.
 */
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
        // Index 1 of the point type picker gives the label the next assertion expects;
        // confirmLatest closes the dialog with that choice.
        pickInLatestList(1)
        confirmLatest()
        assertEquals("收费", editor.pointtype.text.toString())
        // main fish through ChooseTagsActivity, result 11
        editor.findViewById<View>(R.id.activity_fishing_point_mainfishtype_layout).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult
        val tags = launch<ChooseTagsActivity>(asked.intent).get()
        val tagsView = tags.findViewById<TagContainerLayout>(R.id.activity_choose_tags)
        // The tag is found by its text and not by a fixed index, then clicked to select it before
        // done returns the choice.
        val carp = (0 until tagsView.childCount).first { tagsView.getTagText(it) == "鲤鱼" }
        tagsView.getTagView(carp).performClick()
        shadowOf(tags).clickMenuItem(R.id.menu_done)
        assertTrue(tags.isFinishing)
        returnResult(editor, asked.intent, tags)
        assertEquals("鲤鱼", editor.mainfishtype.text.toString())
        editor.depth.setText("")  // no depth known

        c.pause()  // auto-save
        val id = editor.id!!
        // The local copy is stored as a string under g_point_info_list_key; single also asserts
        // that exactly one stored entry contains this id.
        val stored = storedStrings("g_point_info_list_key").single { id in it }
        assertTrue(stored, "东湖北岸" in stored && "收费" in stored && "鲤鱼" in stored)

        c.resume()
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }
        // A successful upload removes the local copy, and the point then shows up on the map as a
        // fishingPoint marker.
        assertTrue(storedStrings("g_point_info_list_key").none { id in it })
        waitUntil { id in mapMarkerIds(main) }
        val marker = main.homeFragment!!.graphicsOverlay.graphics.first { it.attributes["id"] == id }
        assertEquals("fishingPoint", marker.attributes["type"])

        // A fresh list activity loads the user's points from the server, so the uploaded point is
        // its only row.
        val list = Robolectric.buildActivity(FishingPointListActivity::class.java).setup().get()
        waitUntilWithClock { list.datas.isNotEmpty() }
        assertEquals(listOf("东湖北岸"), rowTitles(list.recyclerView))
    }

    @Test
    fun catchRecordTakesItsFishingPointFromTheChooser() {
        val phone = loginNewUser()
        // serverPoint creates a point on the server and returns its id; the near one is chosen
        // later, and its id must become the record's pointID.
        val near = serverPoint("fishingPoint", "南湾水库", "120.151", "30.251")
        serverPoint("fishingPoint", "远处钓点", "121.0", "31.0")
        val editor = newPoint(FishingPointInfoActivity::class.java).get()
        editor.rmkEditText.setText("三斤鲤鱼")
        // without a fishing point the upload is held back
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        assertEquals("请选择所属钓点", shownMessage())
        confirmLatest()
        // After the message is confirmed the editor stays open, so nothing was uploaded.
        assertFalse(editor.isFinishing)

        editor.findViewById<View>(R.id.activity_fishing_point_info_fish_point_layout).performClick()
        val asked = shadowOf(editor).nextStartedActivityForResult
        val chooser = launch<ChooseFishingPointActivity>(asked.intent).get()
        // Both server points are listed, in this order, before any refresh.
        waitUntilWithClock { chooser.datas.size == 2 }
        assertEquals(listOf("南湾水库", "远处钓点"), chooser.datas.map { it.title })
        // a refresh that fails (the session timed out, the stored password is no longer valid) leaves no stale rows
        refuseTheAutomaticLogin(phone)
        chooser.refreshLayout.autoRefresh()
        waitUntilWithClock { shownMessage() == "密码错误" }
        confirmLatest()
        // After the failure the list view is empty instead of still showing the earlier two rows.
        assertEquals(0, chooser.listView.count)
        // Restoring the stored password lets the next refresh log in again.
        SpHelper.put("password", PASSWORD)
        waitUntilWithClock { chooser.refreshLayout.state == RefreshState.None } // the failed refresh has ended
        chooser.refreshLayout.autoRefresh()
        waitUntilWithClock { chooser.listView.count == 2 }
        // Clicking row 0 picks the near point; returnResult then hands its choice back to the
        // record editor.
        chooser.listView.performItemClick(null, 0, 0L)
        returnResult(editor, asked.intent, chooser)
        assertEquals("南湾水库", editor.fish_point.text.toString())
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }

        val list = Robolectric.buildActivity(FishingPointInfoListActivity::class.java).setup().get()
        waitUntilWithClock { list.datas.isNotEmpty() }
        // The list holds one row whose obj is the PointInfo; its main part is checked against the
        // editor's id, the chosen point's id and name, and the remark.
        val record = (list.datas.single().obj as PointInfo).pointInfoMain
        assertEquals(listOf(editor.id, near, "南湾水库", "三斤鲤鱼"), listOf(record.id, record.pointID, record.pointName, record.rmk))
    }

    @Test
    fun uploadOfAPointTheServerAlreadyHoldsCountsAsDone() {
        loginNewUser()
        startMain()
        val c = newPoint(MapMarkerActivity::class.java)
        val first = c.get()
        first.nameEditText.setText("渡口")
        // Pausing saves the marker locally, and resuming keeps the first editor running; the
        // second editor then opens the same id with isLocal set to true.
        c.pause().resume()
        // the same local point open a second time, as from the Centre tab
        val second = launch<MapMarkerActivity>(Intent(first, MapMarkerActivity::class.java)
            .putExtra("id", first.id).putExtra("isLocal", true)).get()
        shadowOf(first).clickMenuItem(R.id.menu_point_done)
        waitUntil { first.isFinishing }
        // the server answers 202 (DATA_EXISTS): the app takes it as uploaded and drops the local copy
        shadowOf(second).clickMenuItem(R.id.menu_point_done)
        waitUntil { second.isFinishing }
        // Both uploads end with the editor finishing, and no local copy with this id is left.
        assertTrue(storedStrings("g_point_info_list_key").none { first.id!! in it })
    }

    @Test
    fun editOfAnUploadedPointSendsTheChangesAndTheDeletedImage() {
        installCameraAndMediaStore()
        loginNewUser()
        startMain()
        val id = serverPoint("mapMarker", "旧名字", "120.5", "30.6", image = ByteArrayOutputStream().also { writeJpeg(it) }.toByteArray())
        // open loads the uploaded point by id with isLocal false, and waits until the name has
        // arrived from the server.
        fun open() = launch<MapMarkerActivity>(Intent(app, MapMarkerActivity::class.java)
            .putExtra("id", id).putExtra("isLocal", false)).get().also { e -> waitUntil { e.nameEditText.text.isNotEmpty() } }
        val editor = open()
        // The existing image is kept so that its id can be compared after the edit.
        val old = editor.images[0]
        editor.nameEditText.setText("新名字")
        itemView(editor.recyclerView, 0).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
        val viewer = launchStarted<PointImageActivity>()
        shadowOf(viewer).clickMenuItem(R.id.menu_delete)
        confirmLatest()
        // Deleting in the viewer leaves one entry; after reopening, only entries that are not the
        // add tile are counted.
        assertEquals(1, editor.images.size)
        albumPhoto("30/1,36/1,0/1", "120/1,30/1,0/1")
        // pickFromAlbum puts the new photo at the front of the image list, so images[0] is the
        // added one.
        pickFromAlbum(editor, 1)
        val added = editor.images[0]
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }

        val reopened = open()
        assertEquals("新名字", reopened.nameEditText.text.toString())
        // After reopening exactly one real image remains; it has the added photo's id and the same
        // bytes when fetched from its URL, and its id differs from the deleted image's id.
        val image = reopened.images.single { !it.isAddImage }
        assertEquals(added.id, image.id)
        assertTrue(added.binaryFile!!.contentEquals(URL(image.image).readBytes()))
        assertTrue(old.id != image.id)
    }
}
