package com.alrilin.fishing_map_kotlin.points

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.center.PointImageActivity
import com.alrilin.fishing_map_kotlin.ui.center.ShowPointInMapActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.esri.arcgisruntime.geometry.Point
import com.luck.picture.lib.tools.DoubleUtils
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the device's MediaStore provider (authority "media"): image rows with the columns PictureSelector
 * reads; a row's bytes are its file, opened through the content resolver's registered streams (Robolectric's
 * ParcelFileDescriptor needs java.io opened to it).
 */
class TestMediaStore : ContentProvider() {
    val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(context!!.getExternalFilesDir(null), "DCIM").apply { mkdirs() }
        val f = File(dir, values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "IMG_${files.size}.jpg")
        files.add(f)
        val row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size.toLong())
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(f) }
        shadowOf(context!!.contentResolver).registerInputStreamSupplier(row) { FileInputStream(f) }
        return row
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf("_id", "_data", "mime_type", "_display_name", "_size", "width", "height",
            "bucket_id", "bucket_display_name", "date_added")
        val cursor = MatrixCursor(cols)
        val id = uri.lastPathSegment?.toLongOrNull()
        // newest first, as the device's media store sorts them
        files.withIndex().reversed().forEach { (i, f) ->
            if (f.length() > 0 && (id == null || id == i + 1L)) cursor.addRow(cols.map { column(i + 1L, f, it) })
        }
        return cursor
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancel: CancellationSignal?): Cursor =
        query(uri, projection, null, null, null)

    private fun column(id: Long, f: File, name: String): Any? = when (name) {
        MediaStore.MediaColumns._ID -> id
        MediaStore.MediaColumns.DATA -> f.absolutePath
        MediaStore.MediaColumns.MIME_TYPE -> "image/jpeg"
        MediaStore.MediaColumns.DISPLAY_NAME -> f.name
        MediaStore.MediaColumns.SIZE -> f.length()
        MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT -> 64
        MediaStore.MediaColumns.BUCKET_ID -> 1L
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> "Camera"
        MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
        else -> if (name.startsWith("COUNT")) files.size else 0
    }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

internal fun writeJpeg(out: OutputStream): Unit = out.use {
    val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 48) img.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x80)
    ImageIO.write(img, "jpg", it)
}

/** The device gives location: permissions granted before the map starts, then a GPS fix. */
internal fun grantDevice() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}

internal fun gpsFix(lon: Double, lat: Double) {
    val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        longitude = lon; latitude = lat; time = System.currentTimeMillis(); accuracy = 5f
    })
    waitUntil { true }
}

/** The view of an adapter position, laying the list out first. */
internal fun cell(list: RecyclerView, pos: Int): View {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(pos)!!.itemView
}

/** The device's MediaStore and a camera app answering ACTION_IMAGE_CAPTURE. */
internal fun installMediaStore(): TestMediaStore {
    grantDevice()
    val pm = RuntimeEnvironment.getApplication().packageManager
    shadowOf(pm).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            name = "Camera"; packageName = "com.example.camera"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.camera" }
        }
    })
    return Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
}

/** A JPEG stored in the device's album, with the GPS position in its EXIF ("30/1,15/1,0/1" = 30.25). */
internal fun albumPhoto(media: TestMediaStore, lat: String, lon: String) {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    writeJpeg(resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!)!!)
    ExifInterface(media.files.last().path).apply {
        setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
        setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lon); setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
        saveAttributes()
    }
}

/** Taps the editor's "add image" cell and picks 拍照 (0) or 相册 (1); returns the picker activity started. */
private fun openPicker(editor: BasePointActivity, source: Int): Activity {
    // PictureSelector ignores an open within 800 ms of its last one (a static): the user waits longer
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    cell(editor.recyclerView, editor.images.size - 1).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
    shadowOf(latestDialog()).clickOnItem(source)
    waitUntil { true }
    // Robolectric's queue of started activities is app-wide: skip the older ones (the main screen, ...)
    val picker = generateSequence { shadowOf(editor).nextStartedActivity }.first { it.component?.className?.startsWith("com.luck") == true }
    return launch<Activity>(picker).get()
}

/** The camera app writes a JPEG where PictureSelector asked and returns RESULT_OK. */
internal fun takePhoto(editor: BasePointActivity) {
    val before = editor.images.size
    val empty = openPicker(editor, 0)
    val camera = shadowOf(empty).nextStartedActivityForResult
    writeJpeg(editor.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!)
    shadowOf(empty).receiveResult(camera.intent, Activity.RESULT_OK, null)
    waitUntil { editor.images.size == before + 1 }
    confirmLatest() // "是否继续添加" -> 完成
}

/** Checks the first [count] photos of PictureSelector's album grid (cell 0 is its camera) and confirms. */
internal fun pickFromAlbum(editor: BasePointActivity, count: Int) {
    val before = editor.images.size
    val gallery = openPicker(editor, 1)
    val grid = gallery.findViewById<RecyclerView>(com.luck.picture.lib.R.id.picture_recycler)
    waitUntil { (grid.adapter?.itemCount ?: 0) > count }
    for (i in 1..count) cell(grid, i).findViewById<View>(com.luck.picture.lib.R.id.btnCheck).performClick()
    gallery.findViewById<View>(com.luck.picture.lib.R.id.picture_tv_ok).performClick()
    waitUntil { editor.images.size == before + count }
}

@RunWith(AppRunner::class)
class PointImagesTest {

    @Test
    fun cameraAndAlbumImagesAreCopiedAndUploaded() {
        val media = installMediaStore()
        loginNewUser()
        startMain()
        gpsFix(120.21, 30.31)
        val c = newPoint(FishingPointActivity::class.java)
        val editor = c.get()
        editor.nameEditText.setText("有图钓点")
        takePhoto(editor)
        val photo = editor.images[0]
        assertTrue(File(G.G_PATH_IMAGE + photo.fileName).exists())
        assertTrue(File(PointInfoImage.getThumName(G.G_PATH_IMAGE + photo.fileName)).exists())
        assertEquals(listOf("120.21", "30.31"), listOf(photo.longitude, photo.latitude))

        albumPhoto(media, "30/1,15/1,0/1", "120/1,9/1,0/1")
        pickFromAlbum(editor, 1)
        val album = editor.images[0]
        assertEquals(listOf("120.15", "30.25"), listOf(album.longitude, album.latitude))
        assertTrue(File(PointInfoImage.getThumName(G.G_PATH_IMAGE + album.fileName)).exists())
        val sent = editor.images.filter { !it.isAddImage }.associate { it.id to File(G.G_PATH_IMAGE + it.fileName).readBytes() }

        shadowOf(editor).clickMenuItem(R.id.menu_point_done)
        waitUntil { editor.isFinishing }
        val reopened = launch<FishingPointActivity>(Intent(editor, FishingPointActivity::class.java)
            .putExtra("id", editor.id).putExtra("isLocal", false)).get()
        waitUntil { reopened.images.size == 3 }
        val served = reopened.images.filter { !it.isAddImage }.associate { it.id to URL(it.image).readBytes() }
        assertEquals(sent.keys, served.keys)
        sent.forEach { (id, bytes) -> assertTrue(bytes.contentEquals(served[id])) }
    }

    @Test
    fun pointImageScreenEditsAndDeletesAndTheMapShowsThePoint() {
        val media = installMediaStore()
        loginNewUser()
        albumPhoto(media, "30/1,15/1,0/1", "120/1,9/1,0/1")
        albumPhoto(media, "30/1,18/1,0/1", "120/1,12/1,0/1")
        val c = newPoint(MapMarkerActivity::class.java, "120.3", "30.4")
        val editor = c.get()
        pickFromAlbum(editor, 2)
        val (first, second) = editor.images

        fun openImage(pos: Int): PointImageActivity {
            cell(editor.recyclerView, pos).findViewById<View>(R.id.layout_grid_view_item_image).performClick()
            return launch<PointImageActivity>(nextStarted(editor)).get()
        }
        val viewer = openImage(1)
        assertEquals(2, viewer.adapter.itemCount)
        assertEquals(2, viewer.mapView.graphicsOverlays[0].graphics.size)
        viewer.rmkEditText.setText("鱼窝在石头边")
        c.pause().resume()
        val viewer2 = openImage(0)
        shadowOf(viewer2).clickMenuItem(R.id.menu_delete)
        confirmLatest()
        assertEquals(1, viewer2.mapView.graphicsOverlays[0].graphics.size)
        c.pause()
        val stored = SpHelper.get<MutableList<String>>("g_point_info_list_key", ArrayList()).single { editor.id!! in it }
        val kept = JsonUtil.gson.fromJson(stored, PointInfo::class.java).pointInfoImage.single()
        assertEquals(listOf(second.id, "鱼窝在石头边"), listOf(kept.id, kept.rmk))
        assertFalse(File(G.G_PATH_IMAGE + first.fileName).exists())

        c.resume()
        shadowOf(editor).clickMenuItem(R.id.menu_point_show_location)
        val map = launch<ShowPointInMapActivity>(nextStarted(editor)).get()
        val shown = map.mapView.graphicsOverlays[0].graphics.single().geometry as Point
        assertEquals(listOf(120.3, 30.4), listOf(shown.x, shown.y))
    }
}
