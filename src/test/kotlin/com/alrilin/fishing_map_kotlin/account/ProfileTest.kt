/*
 * Exercises the profile features: editing gender and address, uploading head pictures through the
 * gallery and crop screens, sending feedback, and the counts on the Me tab. Each edit is checked
 * both in GApplication.user and in the stored user JSON. Head uploads go through
 * uploadNewestPhoto, which walks the picker, the cropper and the result hand-off in the order the
 * library expects. shows compares the centre pixel of a displayed picture with a colour.
 */
package com.alrilin.fishing_map_kotlin.account

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import backend.Geo
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.albumPhoto
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.confirmMessage
import com.alrilin.fishing_map_kotlin.dom.User
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.grantStorage
import com.alrilin.fishing_map_kotlin.installMediaStore
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.returnResult
import com.alrilin.fishing_map_kotlin.serverPoint
import com.alrilin.fishing_map_kotlin.sp
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.type
import com.alrilin.fishing_map_kotlin.ui.me.MeInfoActivity
import com.alrilin.fishing_map_kotlin.ui.me.SuggestionActivity
import com.alrilin.fishing_map_kotlin.ui.me.UserHeadActivity
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelectorActivity
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL
import kotlin.math.abs
import com.luck.picture.lib.R as PictureR

@RunWith(AppRunner::class)
class ProfileTest {

    @Test
    fun editGenderAndAddressThenSave() {
        loginNewUser()
        grantLocation()
        gpsFix(120.1, 30.2)
        val screen = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        tap(screen.findViewById(R.id.activity_me_info_gender))
        // The second entry of the gender list is picked; after saving, the user's gender is 女.
        pickInLatestList(1)
        confirmLatest()
        tap(screen.findViewById(R.id.activity_me_info_get_address))
        val place = Geo.place(120.1, 30.2)
        // The address field is expected to read province, city and county from the backend's
        // Geo.place for the same fix, joined by commas.
        val address = "${place["province"]},${place["city"]},${place["county"]}"
        waitUntil { screen.findViewById<TextView>(R.id.activity_me_info_address).text.toString() == address }

        shadowOf(screen).clickMenuItem(R.id.menu_save)
        confirmMessage("更新成功")
        assertEquals("女", GApplication.user!!.gender)
        assertEquals(address, GApplication.user!!.address)
        // The stored user JSON is parsed back, so the saved values are checked in what persists
        // and not only in memory.
        val stored = JsonUtil.gson.fromJson(sp("user"), User::class.java)
        assertEquals("女", stored.gender)
        assertEquals(address, stored.address)
    }

    /** Picks the album's newest photo on the head screen, crops it and uploads it; returns the cropped file. */
    private fun uploadNewestPhoto(screen: UserHeadActivity): File {
        Thread.sleep(800) // the library drops a tap that comes within 800 ms of the previous one (DoubleUtils)
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        val gallery = launchStarted<PictureSelectorActivity>()
        val grid = gallery.findViewById<RecyclerView>(PictureR.id.picture_recycler)
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        // The second pause separates the tile tap from the menu tap, for the same reason as the
        // first.
        Thread.sleep(800)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // item 0 is the camera tile

        // The gallery starts the cropper for a result, so the test launches UCropActivity itself
        // from that request's intent.
        val cropRequest = shadowOf(gallery).nextStartedActivityForResult
        val crop = launch<UCropActivity>(cropRequest.intent).get()
        val cropView = crop.findViewById<UCropView>(PictureR.id.ucrop).cropImageView
        // The crop is triggered only after the image has loaded into the crop view, since there is
        // nothing to crop before that.
        waitUntil { cropView.drawable != null }
        shadowOf(crop).clickMenuItem(PictureR.id.menu_crop)
        waitUntil { crop.isFinishing }
        // The cropper's result is handed back to the gallery under the original request; the
        // upload follows from there.
        returnResult(gallery, cropRequest.intent, crop)
        confirmMessage("上传完成")
        // UCrop.getOutput reads the output file's Uri from the crop result, so the caller gets the
        // exact bytes that were uploaded.
        return File(UCrop.getOutput(shadowOf(crop).resultIntent)!!.path!!)
    }

    /** Whether the picture an image view shows has [colour] in its centre (give or take the JPEG's loss). */
    private fun shows(view: ImageView, colour: Int): Boolean {
        // Returns false while no drawable is set, so a waitUntil around this call keeps polling
        // until the picture loads.
        val picture = view.drawable?.toBitmap() ?: return false
        val c = picture.getPixel(picture.width / 2, picture.height / 2)
        // Each channel has to lie within 40 of the target. For example, a centre pixel of (250, 3,
        // 2) against red (255, 0, 0) gives differences of -5, 3 and 2, so it counts as red.
        return listOf(Color.red(c) - Color.red(colour), Color.green(c) - Color.green(colour), Color.blue(c) - Color.blue(colour)).all { abs(it) < 40 }
    }

    // The cropper places the photo with Matrix arithmetic that only the native graphics runtime does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadHeadImagesPickedFromTheGalleryAndTheLastOneShows() {
        loginNewUser()
        grantStorage()
        installMediaStore()
        val main = startMain()
        // Selecting the Me tab creates the fragment whose head image is checked at the end.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        val screen = Robolectric.buildActivity(UserHeadActivity::class.java).setup().get()
        val user = GApplication.user!!
        // The server serves the user's current head picture at this address, keyed by the user's
        // id.
        val headUrl = G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id
        // Red is uploaded first and then blue, so that a screen still showing the first picture
        // fails the final check.
        for (colour in listOf(Color.RED, Color.BLUE)) {
            albumPhoto(width = 600, height = 600, rgb = colour)
            // The cropped file and the bytes served for the head must be identical, and the stored
            // user's userHead must match the in-memory user's.
            assertArrayEquals(uploadNewestPhoto(screen).readBytes(), URL(headUrl).readBytes())
            assertEquals(user.userHead, JsonUtil.gson.fromJson(sp("user"), User::class.java).userHead)
        }
        // the head screen and the Me tab show the second picture
        waitUntil { shows(screen.findViewById(R.id.activity_user_head), Color.BLUE) }
        waitUntil { shows(main.findViewById(R.id.fragment_me_head_image), Color.BLUE) }
    }

    @Test
    fun suggestionNeedsTenCharactersThenIsSent() {
        loginNewUser()
        val screen = Robolectric.buildActivity(SuggestionActivity::class.java).setup().get()
        // "地图太慢" has only 4 characters, fewer than the 10 required, so sending is refused and the
        // screen stays open.
        screen.type(R.id.activity_suggestion_text, "地图太慢")
        tap(screen.findViewById(R.id.activity_suggestion_done))
        confirmMessage("为了我们更好了解您的问题，最少填写10个字")
        assertFalse(screen.isFinishing)

        // This text has 13 characters, which passes the 10-character minimum.
        screen.type(R.id.activity_suggestion_text, "希望钓点列表可以按距离排序")
        screen.type(R.id.activity_suggestion_contact, "angler@example.com")
        tap(screen.findViewById(R.id.activity_suggestion_done))
        confirmMessage("提交成功")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun meTabShowsTheServersCounts() {
        loginNewUser()
        // Two fishing points and one map marker are created on the server, so the Me tab should
        // show 2, 1 and 0 info.
        serverPoint("fishingPoint", "湖边", "120.1", "30.2")
        serverPoint("fishingPoint", "湖边", "120.1", "30.2")
        serverPoint("mapMarker", "湖边", "120.1", "30.2")
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        // Returns null while the view or its text is not there yet, which keeps waitUntil polling
        // instead of throwing.
        fun count(id: Int) = main.findViewById<TextView>(id)?.text?.toString()
        waitUntil { count(R.id.fragment_me_fish_point_count) == "2" }
        assertEquals("1", count(R.id.fragment_me_map_marker_count))
        assertEquals("0", count(R.id.fragment_me_fish_point_info_count))
    }
}
