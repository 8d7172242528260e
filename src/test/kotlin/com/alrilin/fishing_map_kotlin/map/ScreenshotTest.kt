/*
 * Takes a screenshot from the home map and checks the whole chain. The image is written to the
 * album through the media store and published, then shared through a chooser that wraps an image
 * send intent. It must match the screen size and show the blue watermark near its bottom. Native
 * graphics mode is used so the saved file holds real pixels to decode.
 */
package com.alrilin.fishing_map_kotlin.map

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.grantStorage
import com.alrilin.fishing_map_kotlin.installMediaStore
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppRunner::class)
class ScreenshotTest {

    @Test
    fun screenshotWithWatermarkGoesToTheAlbumAndIsShared() {
        val album = installMediaStore()
        grantStorage()
        loginNewUser()
        val main = startMain()
        main.homeFragment!!.root.findViewById<View>(R.id.home_map_screen_shot).performClick()
        waitUntil { album.rows.isNotEmpty() }
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)

        val saved = album.rows.single()
        // An is_pending of 0 means the media store row has been published and is not left as an
        // unfinished write.
        assertEquals(0, saved.getAsInteger("is_pending"))
        val file = File(saved.getAsString("_data"))
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared URI ends in the saved file's name, which ties the shared image to the album
        // entry.
        assertEquals(file.name, shared.lastPathSegment)
        val bytes = file.readBytes()
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val screen = main.resources.displayMetrics
        assertEquals(screen.widthPixels, image.width)
        assertEquals(screen.heightPixels, image.height)
        // the blue watermark text from (width - 450, height - 300): the map and buttons have no pure blue
        var blue = 0
        for (x in 0 until minOf(image.width, 200)) for (y in image.height - 300 until image.height - 230) {
            val p = image.getPixel(x, y)
            // An Android colour int holds red, green and blue in bits 16–23, 8–15 and 0–7; a pixel
            // counts as blue when red and green are under 60 and blue is over 180.
            if ((p shr 16 and 0xFF) < 60 && (p shr 8 and 0xFF) < 60 && (p and 0xFF) > 180) blue++
        }
        // The scanned band is 70 rows by up to 200 columns, and more than 100 of its pixels must
        // be blue.
        assertTrue("blue pixels: $blue", blue > 100)
    }
}
