/*
 * Helpers that drive PictureSelector from a point editor, plus two tests built on them.
 * installCameraAndMediaStore grants permissions, registers a camera activity for the capture
 * intent and installs the media store. openPicker resets PictureSelector's double-click guard,
 * taps the editor's last grid cell and picks a source. takePhoto and pickFromAlbum go through it,
 * answer the camera or tick album cells, and wait for the editor's image count to grow. The first
 * test checks that copied images and their thumbnails match what the server later serves, and that
 * a remark reaches the upload. The second edits and deletes images in PointImageActivity and
 * checks what is persisted and drawn on the map.
 */
package com.alrilin.fishing_map_kotlin.points

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.albumPhoto
import com.alrilin.fishing_map_kotlin.awaitAlbumLoaded
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantDevice
import com.alrilin.fishing_map_kotlin.installMediaStore
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.storedStrings
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.center.PointImageActivity
import com.alrilin.fishing_map_kotlin.ui.center.ShowPointInMapActivity
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.writeJpeg
import com.esri.arcgisruntime.geometry.Point
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.luck.picture.lib.tools.DoubleUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.time.Duration

/** A camera app answering ACTION_IMAGE_CAPTURE, every permission granted and the device's media store. */
internal fun installCameraAndMediaStore() {
    // Permissions are granted first, so no permission prompt comes between the tap and the picker.
    grantDevice()
    // Without a resolvable ACTION_IMAGE_CAPTURE handler the picker has no camera app to start;
    // this entry makes the intent resolve to a named activity.
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            name = "Camera"; packageName = "com.example.camera"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.camera" }
        }
    })
    // The album picker reads photos from the installed media store, which albumPhoto fills.
    installMediaStore()
}

/** Taps the editor's "add image" cell, picks 拍照 (0) or 相册 (1) and launches the picker [T] PictureSelector starts. */
private inline fun <reified T : Activity> openPicker(editor: BasePointActivity, source: Int): T {
    // PictureSelector ignores an open within 800 ms of its last one (a static): the user waits longer
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
    // Half of Long.MIN_VALUE keeps any current time minus it within Long range. The one-second
    // idle also runs the main looper's pending tasks before the tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // The last cell of the editor's grid is its add-image cell, so its index is images.size - 1.
    itemView(editor.recyclerView, editor.images.size - 1).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
    // The chosen index picks the row in the source dialog: 0 for the camera, 1 for the album.
    pickInLatestList(source)
    return launchStarted<T>()
}

/** The camera app writes a JPEG where PictureSelector asked and returns RESULT_OK. */
internal fun takePhoto(editor: BasePointActivity) {
    // The count before picking is the baseline for the wait below, so the helper works whatever
    // the editor already holds.
    val before = editor.images.size
    val empty = openPicker<PictureSelectorCameraEmptyActivity>(editor, 0)
    // The empty activity immediately starts the camera for a result; that pending request carries
    // the output URI.
    val camera = shadowOf(empty).nextStartedActivityForResult
    // The JPEG is written into the EXTRA_OUTPUT URI through the editor's content resolver, as a
    // camera app would before returning.
    writeJpeg(editor.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!)
    // Only after the file exists is RESULT_OK delivered, so the picker finds the photo when it
    // processes the result.
    shadowOf(empty).receiveResult(camera.intent, Activity.RESULT_OK, null)
    waitUntil { editor.images.size == before + 1 }
    confirmLatest() // "是否继续添加" -> 完成
}

/** Checks the newest [count] photos of PictureSelector's album grid (cell 0 is its camera) and confirms. */
internal fun pickFromAlbum(editor: BasePointActivity, count: Int) {
    val before = editor.images.size
    val gallery = openPicker<PictureSelectorActivity>(editor, 1)
    val grid = gallery.findViewById<RecyclerView>(com.luck.picture.lib.R.id.picture_recycler)
    // Cell 0 is the camera tile, so choosing 2 photos needs at least 3 cells.
    waitUntil { (grid.adapter?.itemCount ?: 0) > count }
    awaitAlbumLoaded(gallery)
    // Indices 1 to count skip the camera tile; the count is assumed to fit in what the album
    // holds.
    for (i in 1..count) itemView(grid, i).findViewById<View>(com.luck.picture.lib.R.id.btnCheck).performClick()
    gallery.findViewById<View>(com.luck.picture.lib.R.id.picture_tv_ok).performClick()
    // One editor image per ticked photo proves the selection was copied in.
    waitUntil { editor.images.size == before + count }
}

@RunWith(AppRunner::class)
class PointImagesTest {

    @Test
    fun cameraAndAlbumImagesAreCopiedAndUploaded() {
        // Two photos are picked from the album, so the media store installed here must exist
        // before they are added.
        installCameraAndMediaStore()
        loginNewUser()
        startMain()
        // The camera photo carries these coordinates as strings, as the check after takePhoto
        // shows.
        gpsFix(120.21, 30.31)
        val c = newPoint(FishingPointActivity::class.java)
        val editor = c.get()
        editor.nameEditText.setText("有图钓点")
        takePhoto(editor)
        val photo = editor.images[0]
        // Copied images live under G.G_PATH_IMAGE by file name, and getThumName gives the
        // thumbnail path beside each.
        assertTrue(File(G.G_PATH_IMAGE + photo.fileName).exists())
        assertTrue(File(PointInfoImage.getThumName(G.G_PATH_IMAGE + photo.fileName)).exists())
        assertEquals(listOf("120.21", "30.31"), listOf(photo.longitude, photo.latitude))

        // The strings are EXIF rational degree,minute,second triples: 30°15'0" is 30.25 and
        // 120°9'0" is 120.15, the values checked below.
        repeat(2) { albumPhoto("30/1,15/1,0/1", "120/1,9/1,0/1") }
        pickFromAlbum(editor, 2)
        // Index 0 now holds an album photo, so picked images are placed before the camera photo.
        val album = editor.images[0]
        assertEquals(listOf("120.15", "30.25"), listOf(album.longitude, album.latitude))
        assertTrue(File(PointInfoImage.getThumName(G.G_PATH_IMAGE + album.fileName)).exists())
        // The add-image cell is left out; the rest are keyed by id with their local file bytes for
        // comparison after the upload.
        val sent = editor.images.filter { !it.isAddImage }.associate { it.id to File(G.G_PATH_IMAGE + it.fileName).readBytes() }

        // The done item uploads the point and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }
        // With isLocal false the editor loads the point by id from the server, not from the phone.
        val reopened = launch<FishingPointActivity>(Intent(editor, FishingPointActivity::class.java)
            .putExtra("id", editor.id).putExtra("isLocal", false)).get()
        // Four cells: the three uploaded images plus the add-image cell.
        waitUntil { reopened.images.size == 4 }
        // Each image field is a URL on the server; its bytes must equal the local file sent under
        // the same id.
        val served = reopened.images.filter { !it.isAddImage }.associate { it.id to URL(it.image).readBytes() }
        assertEquals(sent.keys, served.keys)
        sent.forEach { (id, bytes) -> assertTrue(bytes.contentEquals(served[id])) }

        // the uploaded point's gallery, opened at its third image: each card opens the viewer
        itemView(reopened.recyclerView, 2).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
        val gallery = launchStarted<PointImageActivity>()
        val cards = gallery.findViewById<RecyclerView>(R.id.activity_point_image_recyclerview)
        // Positions 2, 1, 0 are visited in turn; scrolling first makes the RecyclerView bind a
        // holder for each.
        for (pos in listOf(2, 1, 0)) {
            cards.scrollToPosition(pos)
            waitUntil { cards.findViewHolderForAdapterPosition(pos) != null }
            // Each click must raise a new dialog, so the latest dialog before the click is kept to
            // compare.
            val shown = ShadowDialog.getLatestDialog()
            cards.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.layout_galler_image).performClick()
            assertNotSame(shown, ShadowDialog.getLatestDialog())
        }
        // a remark edited on one of its images reaches the server with the upload
        gallery.rmkEditText.setText("改成了深水区")
        // The remark is typed in the gallery but the done item is clicked on the editor beneath
        // it, so the upload carries the gallery's edit.
        shadowOf(reopened).clickMenuItem(R.id.menu_point_done)
        waitUntil { reopened.isFinishing }
        val again = launch<FishingPointActivity>(Intent(editor, FishingPointActivity::class.java)
            .putExtra("id", editor.id).putExtra("isLocal", false)).get()
        waitUntil { again.images.size == 4 }
        // Exactly one image carries the remark, the one the gallery was showing.
        assertEquals(1, again.images.count { it.rmk == "改成了深水区" })
    }

    @Test
    fun pointImageScreenEditsAndDeletesAndTheMapShowsThePoint() {
        installCameraAndMediaStore()
        loginNewUser()
        // Two photos at 30.25/120.15 and 30.3/120.2 by their EXIF values; both become editor
        // images with their own locations.
        albumPhoto("30/1,15/1,0/1", "120/1,9/1,0/1")
        albumPhoto("30/1,18/1,0/1", "120/1,12/1,0/1")
        val c = newPoint(MapMarkerActivity::class.java, "120.3", "30.4")
        val editor = c.get()
        pickFromAlbum(editor, 2)
        // Destructuring takes the first two cells, both picked photos, since picked images come
        // before the add-image cell.
        val (first, second) = editor.images

        fun openImage(pos: Int): PointImageActivity {
            itemView(editor.recyclerView, pos).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
            return launchStarted<PointImageActivity>()
        }
        // The viewer opens on the second image; its list holds both images and its map draws one
        // graphic for each.
        val viewer = openImage(1)
        assertEquals(2, viewer.adapter.itemCount)
        assertEquals(2, viewer.mapView.graphicsOverlays[0].graphics.size)
        // This note belongs to the image the viewer is showing, the second one.
        viewer.rmkEditText.setText("鱼窝在石头边")
        // The editor goes through pause and resume before the next image is opened from its grid.
        c.pause().resume()
        val viewer2 = openImage(0)
        shadowOf(viewer2).clickMenuItem(R.id.menu_delete)
        confirmLatest()
        // Deleting the first image leaves one image, and the map drops to one graphic with it.
        assertEquals(1, viewer2.mapView.graphicsOverlays[0].graphics.size)
        assertEquals("鱼窝在石头边", viewer2.rmkEditText.text.toString()) // the note of the photo now shown
        // After the pause the editor's point is found among the stored point-info strings, read
        // back below.
        c.pause()
        // The stored list holds several JSON strings; single picks the one containing this
        // editor's id.
        val stored = storedStrings("g_point_info_list_key").single { editor.id!! in it }
        val kept = JsonUtil.gson.fromJson(stored, PointInfo::class.java).pointInfoImage.single()
        // Only the second image survives, with the note typed for it in the first viewer.
        assertEquals(listOf(second.id, "鱼窝在石头边"), listOf(kept.id, kept.rmk))
        // Deleting an image also removes its copied file.
        assertFalse(File(G.G_PATH_IMAGE + first.fileName).exists())

        c.resume()
        shadowOf(editor).clickMenuItem(R.id.menu_point_show_location)
        val map = launchStarted<ShowPointInMapActivity>()
        // The marker's coordinates, given as strings to newPoint, come back as doubles on the one
        // graphic drawn.
        val shown = map.mapView.graphicsOverlays[0].graphics.single().geometry as Point
        assertEquals(listOf(120.3, 30.4), listOf(shown.x, shown.y))
    }
}
