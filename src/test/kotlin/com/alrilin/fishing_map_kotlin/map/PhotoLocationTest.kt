package com.alrilin.fishing_map_kotlin.map

import android.content.ContentValues
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.luck.picture.lib.PictureSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import com.luck.picture.lib.R as PictureR

/** A camera photo in the gallery: a real JPEG with EXIF GPS, listed by the media provider. */
private fun photoInGallery(lon: Double, lat: Double) {
    val dir = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
    val file = File(dir, "IMG_0001.jpg")
    ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
    ExifInterface(file.path).apply {
        setLatLong(lat, lon)
        setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 06:30:00")
        saveAttributes()
    }
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DATA, file.path)
        put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        put(MediaStore.MediaColumns.WIDTH, 64)
        put(MediaStore.MediaColumns.HEIGHT, 48)
        put(MediaStore.MediaColumns.SIZE, file.length())
        put(MediaStore.MediaColumns.BUCKET_ID, 1L)
        put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera")
        put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
    }
    RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

/** waitUntil that also lets the main looper's clock run (layout frames, delayed posts). */
private fun waitFrames(done: () -> Boolean) = waitUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}

// LEGACY: in native mode BitmapFactory.decodeFile (LocalMediaUtils) closes its descriptor through a
// field JDK 17 keeps closed without --add-opens java.base/java.io
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(AppRunner::class)
class PhotoLocationTest {

    @Test
    fun photoLocationShowsATemporaryMarkerThatBecomesAFishingPoint() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        photoInGallery(120.15, 30.25)
        grantStorage()
        grantLocation()
        loginNewUser()
        val main = startMain()
        val home = main.homeFragment!!
        gpsFix(120.16, 30.25)
        drainStarted()

        shadowOf(main).clickMenuItem(R.id.main_menu_show_pic_location)
        val gallery = launch<PictureSelectorActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
        val grid = gallery.findViewById<RecyclerView>(PictureR.id.picture_recycler)
        waitFrames { grid.findViewById<View>(PictureR.id.btnCheck)?.isShown == true }
        grid.findViewById<View>(PictureR.id.btnCheck).performClick()
        gallery.findViewById<View>(PictureR.id.picture_tv_ok).performClick()
        waitFrames { home.graphicsOverlay.graphics.any { it.attributes["type"] == "imageTemp" } }

        val marker = home.graphicsOverlay.graphics.single { it.attributes["type"] == "imageTemp" }
        assertEquals(120.15, (marker.attributes["longitude"] as String).toDouble(), 1e-6)
        assertEquals(30.25, (marker.attributes["latitude"] as String).toDouble(), 1e-6)

        // the map is centred on it: a tap in the middle selects it, "add" makes a fishing point
        val mv = home.mapView
        tap(mv, mv.width / 2f, mv.height / 2f)
        assertEquals("临时添加的图片", home.root.findViewById<TextView>(R.id.fragment_home_map_market_info_title).text.toString())
        home.root.findViewById<View>(R.id.menu_market_info_tool_bar_add).performClick()
        pickInLatestList("选择要添加的类型", 0)
        val editor = launch<FishingPointActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).get()
        waitUntil { editor.pointInfo != null }
        assertEquals(120.15, editor.pointInfo!!.pointInfoMain.longitude!!.toDouble(), 1e-6)
        assertEquals(30.25, editor.pointInfo!!.pointInfoMain.latitude!!.toDouble(), 1e-6)
        assertEquals(1, editor.pointInfo!!.pointInfoImage.size)
        assertEquals(null, home.graphicsOverlay.graphics.firstOrNull { it.attributes["type"] == "imageTemp" })
    }
}
