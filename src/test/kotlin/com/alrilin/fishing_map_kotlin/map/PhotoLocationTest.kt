/*
 * Follows a photo's GPS position onto the map. An album photo with EXIF coordinates is picked
 * through the picture selector and shows up as a temporary "imageTemp" marker. Once selected, that
 * marker can be turned into a fishing point that carries the photo. The media store, the
 * permissions, the login and a GPS fix are set up first, because the menu action opens the gallery
 * and the map needs the main screen running.
 */
package com.alrilin.fishing_map_kotlin.map

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.albumPhoto
import com.alrilin.fishing_map_kotlin.awaitAlbumLoaded
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.grantStorage
import com.alrilin.fishing_map_kotlin.installMediaStore
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.waitUntilWithClock
import com.luck.picture.lib.PictureSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import com.luck.picture.lib.R as PictureR

// LEGACY: in native mode BitmapFactory.decodeFile (LocalMediaUtils) closes its descriptor through a
// field JDK 17 keeps closed without --add-opens java.base/java.io
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@RunWith(AppRunner::class)
class PhotoLocationTest {

    @Test
    fun photoLocationShowsATemporaryMarkerThatBecomesAFishingPoint() {
        installMediaStore()
        // The EXIF rationals are degrees, minutes and seconds: 30°15′ is 30.25 and 120°9′ is
        // 120.15, the coordinates the marker must show.
        albumPhoto("30/1,15/1,0/1", "120/1,9/1,0/1", takenAt = "2024:05:01 06:30:00")   // a camera photo
        grantStorage()
        grantLocation()
        loginNewUser()
        val main = startMain()
        val home = main.homeFragment!!
        // The GPS fix differs from the photo's longitude of 120.15, so the longitude check below
        // can only pass if the marker takes its position from the photo.
        gpsFix(120.16, 30.25)

        shadowOf(main).clickMenuItem(R.id.main_menu_show_pic_location)
        val gallery = launchStarted<PictureSelectorActivity>()
        val grid = gallery.findViewById<RecyclerView>(PictureR.id.picture_recycler)
        // The gallery loads on the test clock, so these waits advance it in 50 ms steps until the
        // first check button is shown and the album has loaded.
        val frame = Duration.ofMillis(50)
        waitUntilWithClock(frame) { grid.findViewById<View>(PictureR.id.btnCheck)?.isShown == true }
        awaitAlbumLoaded(gallery)
        // The first check button selects the album's only photo; picture_tv_ok confirms the choice
        // and returns to the map.
        grid.findViewById<View>(PictureR.id.btnCheck).performClick()
        gallery.findViewById<View>(PictureR.id.picture_tv_ok).performClick()
        waitUntilWithClock(frame) { home.graphicsOverlay.graphics.any { it.attributes["type"] == "imageTemp" } }

        // single also asserts that exactly one temporary marker exists.
        val marker = home.graphicsOverlay.graphics.single { it.attributes["type"] == "imageTemp" }
        assertEquals(120.15, (marker.attributes["longitude"] as String).toDouble(), 1e-6)
        assertEquals(30.25, (marker.attributes["latitude"] as String).toDouble(), 1e-6)

        // the map is centred on it: a tap in the middle selects it, "add" makes a fishing point
        val mv = home.mapView
        tap(mv, mv.width / 2f, mv.height / 2f)
        assertEquals("临时添加的图片", home.root.findViewById<TextView>(R.id.fragment_home_map_market_info_title).text.toString())
        home.root.findViewById<View>(R.id.menu_market_info_tool_bar_add).performClick()
        pickInLatestList(0, "选择要添加的类型")
        val editor = launchStarted<FishingPointActivity>()
        waitUntil { editor.pointInfo != null }
        assertEquals(120.15, editor.pointInfo!!.pointInfoMain.longitude!!.toDouble(), 1e-6)
        assertEquals(30.25, editor.pointInfo!!.pointInfoMain.latitude!!.toDouble(), 1e-6)
        // The photo goes with the new fishing point as its one image, and once the marker has been
        // converted it is removed from the overlay.
        assertEquals(1, editor.pointInfo!!.pointInfoImage.size)
        assertEquals(null, home.graphicsOverlay.graphics.firstOrNull { it.attributes["type"] == "imageTemp" })
    }
}
