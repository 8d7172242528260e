package com.alrilin.fishing_map_kotlin.account

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Geo
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.MeInfoButtonType
import com.alrilin.fishing_map_kotlin.dom.User
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.me.MeInfoActivity
import com.alrilin.fishing_map_kotlin.ui.me.SuggestionActivity
import com.alrilin.fishing_map_kotlin.ui.me.UserHeadActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.R as PictureR
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import okhttp3.MultipartBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.util.UUID
import javax.imageio.ImageIO

/** Grants the location permissions and gives the location service a fix at the place given. */
internal fun placeDeviceAt(longitude: Double, latitude: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
    val manager = app.getSystemService(LocationManager::class.java)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
        it.longitude = longitude
        it.latitude = latitude
        it.time = System.currentTimeMillis()
    })
}

/** The device's media store ("media" authority) holding one photo: what the gallery lists and opens. */
class OnePhotoMediaStore : ContentProvider() {
    companion object {
        lateinit var photo: File
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf("_id", "_data", "mime_type")
        val values = mapOf<String, Any>(
            "_id" to 1L, "_data" to photo.path, "mime_type" to "image/jpeg", "width" to 600, "height" to 600,
            "duration" to 0L, "_size" to photo.length(), "bucket_display_name" to "Camera", "_display_name" to photo.name,
            "bucket_id" to 7L, "date_added" to photo.lastModified() / 1000, "media_type" to 1, "orientation" to 0
        )
        return MatrixCursor(columns).apply { addRow(columns.map { values[it] ?: 1 }) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(AppRunner::class)
class ProfileTest {

    @Test
    fun editGenderAndAddressThenSave() {
        loginNewUser()
        placeDeviceAt(120.1, 30.2)
        val screen = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        screen.tap(R.id.activity_me_info_gender)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        picker.listView.performItemClick(null, 1, 1)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.tap(R.id.activity_me_info_get_address)
        val place = Geo.place(120.1, 30.2)
        val address = "${place["province"]},${place["city"]},${place["county"]}"
        waitUntil { screen.findViewById<TextView>(R.id.activity_me_info_address).text.toString() == address }

        shadowOf(screen).clickMenuItem(R.id.menu_save)
        confirmMessage("更新成功")
        assertEquals("女", GApplication.user!!.gender)
        assertEquals(address, GApplication.user!!.address)
        val stored = JsonUtil.gson.fromJson(sp("user"), User::class.java)
        assertEquals("女", stored.gender)
        assertEquals(address, stored.address)
    }

    // The cropper places the photo with Matrix arithmetic that only the native graphics runtime does.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadAHeadImagePickedFromTheGallery() {
        loginNewUser()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        OnePhotoMediaStore.photo = File(app.getExternalFilesDir("DCIM"), "fish.jpg").also { photo ->
            val image = BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = Color(30, 120, 200); fillRect(0, 0, 600, 600); dispose() }
            ImageIO.write(image, "jpg", photo)
        }
        Robolectric.setupContentProvider(OnePhotoMediaStore::class.java, "media")

        val screen = Robolectric.buildActivity(UserHeadActivity::class.java).setup().get()
        forgetStarted()
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        val gallery = launch<PictureSelectorActivity>(shadowOf(screen).nextStartedActivity).get()
        val grid = gallery.findViewById<RecyclerView>(PictureR.id.picture_recycler)
        waitUntil { grid.findViewHolderForAdapterPosition(1) != null }
        Thread.sleep(800) // the library drops a tap that comes within 800 ms of the previous one (DoubleUtils)
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // item 0 is the camera tile

        val cropRequest = shadowOf(gallery).nextStartedActivityForResult
        val crop = launch<UCropActivity>(cropRequest.intent).get()
        val cropView = crop.findViewById<UCropView>(PictureR.id.ucrop).cropImageView
        waitUntil { cropView.drawable != null }
        shadowOf(crop).clickMenuItem(PictureR.id.menu_crop)
        waitUntil { crop.isFinishing }
        shadowOf(gallery).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        confirmMessage("上传完成")
        val user = GApplication.user!!
        val headUrl = G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id
        assertEquals(headUrl, user.userHead)
        val cropped = File(UCrop.getOutput(shadowOf(crop).resultIntent)!!.path!!)
        assertArrayEquals(cropped.readBytes(), URL(headUrl).readBytes())
        assertEquals(user.userHead, JsonUtil.gson.fromJson(sp("user"), User::class.java).userHead)
    }

    @Test
    fun suggestionNeedsTenCharactersThenIsSent() {
        loginNewUser()
        val screen = Robolectric.buildActivity(SuggestionActivity::class.java).setup().get()
        screen.type(R.id.activity_suggestion_text, "地图太慢")
        screen.tap(R.id.activity_suggestion_done)
        confirmMessage("为了我们更好了解您的问题，最少填写10个字")
        assertFalse(screen.isFinishing)

        screen.type(R.id.activity_suggestion_text, "希望钓点列表可以按距离排序")
        screen.type(R.id.activity_suggestion_contact, "angler@example.com")
        screen.tap(R.id.activity_suggestion_done)
        confirmMessage("提交成功")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun meTabShowsTheServersCounts() {
        loginNewUser()
        fun save(type: String) {
            val point = GMap<String, Any>().add("id", UUID.randomUUID().toString()).add("name", "湖边")
                .add("longitude", "120.1").add("latitude", "30.2").add("__status", "add")
            val data = MultipartBody.Part.createFormData("data", JsonUtil.gson.toJson(GMap<String, Any>().add("boData", point)))
            assertTrue(ApiClient.instance.service.pointSave(listOf(data), type).blockingFirst().isSuccess)
        }
        save("fishingPoint")
        save("fishingPoint")
        save("mapMarker")

        MeInfoButtonType.values().forEach { SpHelper.remove(it.str) } // a fresh install has no stored counts
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        fun count(id: Int) = main.findViewById<TextView>(id)?.text?.toString()
        waitUntil { count(R.id.fragment_me_fish_point_count) == "2" }
        assertEquals("1", count(R.id.fragment_me_map_marker_count))
        assertEquals("0", count(R.id.fragment_me_fish_point_info_count))
    }
}
