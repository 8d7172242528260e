package com.alrilin.fishing_map_kotlin.map

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.View
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Android's media provider (authority "media"), which Robolectric lacks: each row is a file under
 * external storage with the columns it was given (plus _id and _data). Queries return every row.
 */
class FakeMediaStore : ContentProvider() {
    val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    private fun row(uri: Uri): ContentValues? = rows.firstOrNull { it.getAsLong("_id") == ContentUris.parseId(uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        row.put("_id", rows.size + 1L)
        if (!row.containsKey("_data")) {
            val dir = File(Environment.getExternalStorageDirectory(), row.getAsString("relative_path") ?: "Pictures")
            row.put("_data", File(dir.apply { mkdirs() }, row.getAsString("_display_name")).path)
        }
        rows.add(row)
        return ContentUris.withAppendedId(uri, row.getAsLong("_id")).also { open(it, File(row.getAsString("_data"))) }
    }

    /** The file's streams for the uri (ParcelFileDescriptor can't be closed on JDK 17 without --add-opens). */
    fun open(uri: Uri, file: File) {
        val resolver = shadowOf(context!!.contentResolver)
        resolver.registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        resolver.registerInputStreamSupplier(uri) { FileInputStream(file) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val chosen = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(row(uri)) else rows
        val columns = projection ?: chosen.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { chosen.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = row(uri) ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = if (rows.remove(row(uri))) 1 else 0

    override fun getType(uri: Uri): String? = row(uri)?.getAsString("mime_type")
}

/** Storage permission granted, as the user does when the app first asks. */
internal fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppRunner::class)
class ScreenshotTest {

    @Test
    fun screenshotWithWatermarkGoesToTheAlbumAndIsShared() {
        val album = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        grantStorage()
        loginNewUser()
        val main = startMain()
        drainStarted()
        main.homeFragment!!.root.findViewById<View>(R.id.home_map_screen_shot).performClick()
        waitUntil { album.rows.isNotEmpty() }
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)

        val saved = album.rows.single()
        assertEquals(0, saved.getAsInteger("is_pending"))
        val file = File(saved.getAsString("_data"))
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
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
            if ((p shr 16 and 0xFF) < 60 && (p shr 8 and 0xFF) < 60 && (p and 0xFF) > 180) blue++
        }
        assertTrue("blue pixels: $blue", blue > 100)
    }
}
