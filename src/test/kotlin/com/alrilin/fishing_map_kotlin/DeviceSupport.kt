/*
 * Test helpers that play the part of a device: permission grants, GPS positions through the shadow
 * location manager, and a media-store provider backed by real files, so PictureSelector can list
 * and read album photos. albumPhoto writes through the content resolver into DeviceMediaStore, so
 * a test must call installMediaStore before it adds photos. The provider's rows live only in that
 * installed instance.
 */
package com.alrilin.fishing_map_kotlin

import android.Manifest
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.luck.picture.lib.PictureBaseActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Location permissions granted, as the user does at the app's prompt. */
fun grantLocation() =
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Storage permissions granted, as the user does at the app's prompt. */
fun grantStorage() =
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/** Every permission the app asks for granted: camera, storage and location. */
fun grantDevice() {
    // The camera permission is granted here directly. Storage and location reuse their own
    // helpers.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    grantStorage()
    grantLocation()
}

/**
 * A GPS fix, as the location manager hands it to its listeners, after the device clock ran on by [clockAdvance]
 * (the manager passes a fix on only when the listener's interval has gone by since the last one).
 */
fun gpsFix(longitude: Double, latitude: Double, clockAdvance: Duration = Duration.ZERO) {
    // Advancing the main looper also moves Robolectric's SystemClock, so the elapsed time stamped
    // below lies past the listener's interval.
    if (!clockAdvance.isZero) shadowOf(Looper.getMainLooper()).idleFor(clockAdvance)
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        this.longitude = longitude
        this.latitude = latitude
        accuracy = 5f
        time = System.currentTimeMillis()
        // Both clocks are stamped, wall time and elapsed realtime, because the manager compares
        // the elapsed time of successive positions.
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    // simulateLocation hands the location to the listeners registered with the manager. Without
    // location permission the app may never have registered any.
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Listener callbacks posted to the main looper run here.
    waitUntil { true }
}

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: each row is a file under
 * external storage with the columns it was inserted with; the other columns PictureSelector reads come from the
 * file. Listings give the rows newest first (a page of them when asked), leaving out files not written yet.
 * A row's streams are its file's, registered with the content resolver (Robolectric's ParcelFileDescriptor needs
 * java.io opened to it).
 */
class DeviceMediaStore : ContentProvider() {
    /**
     * Rows are kept in insert order. Ids are assigned as 1, 2, 3 and so on as rows are added. The
     * list is public so tests can inspect or change what the album holds.
     */
    val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    /**
     * Matches the numeric last segment of the URI against _id. Returns null when no row has that
     * id.
     */
    private fun row(uri: Uri): ContentValues? = rows.firstOrNull { it.getAsLong("_id") == ContentUris.parseId(uri) }

    /**
     * insert always stores DATA, so every row has a path, even before its file exists.
     */
    private fun file(row: ContentValues) = File(row.getAsString(MediaStore.MediaColumns.DATA))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The values are copied, so the caller's ContentValues is never changed. Null values give
        // an empty row.
        val row = ContentValues(values ?: ContentValues())
        val id = rows.size + 1L
        row.put(MediaStore.MediaColumns._ID, id)
        // Without DATA, the path is built from RELATIVE_PATH and DISPLAY_NAME. Example: neither is
        // given and id is 3, which gives <external storage>/DCIM/Camera/IMG_3.jpg, with the folder
        // created by mkdirs.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "DCIM/Camera")
            val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "IMG_$id.jpg"
            row.put(MediaStore.MediaColumns.DATA, File(dir.apply { mkdirs() }, name).path)
        }
        rows.add(row)
        // The row's URI is the insert URI followed by "/id". Every other method addresses the row
        // through this URI.
        val rowUri = ContentUris.withAppendedId(uri, id)
        val resolver = shadowOf(context!!.contentResolver)
        // The suppliers call file(row) each time a stream is opened. A DATA value changed later
        // through update therefore moves both streams to the new file.
        resolver.registerOutputStreamSupplier(rowUri) { FileOutputStream(file(row)) }
        resolver.registerInputStreamSupplier(rowUri) { FileInputStream(file(row)) }
        return rowUri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // A URI ending in a number gives that one row, or an empty cursor when the id is unknown.
        // Any other URI lists every row, newest insert first, and leaves out files of length 0,
        // including missing files. If sort holds "limit N offset M", the first M listed rows are
        // skipped and N are kept: 5 listed rows with limit 2 offset 4 give one row.
        val listed = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(row(uri))
            else rows.reversed().filter { file(it).length() > 0 }
        // a page of the listing, as PictureSelector asks: "... limit 60 offset 0"
        val page = Regex("limit (\\d+) offset (\\d+)").find(sort ?: "")?.destructured
            ?.let { (limit, offset) -> listed.drop(offset.toInt()).take(limit.toInt()) } ?: listed
        // Without a projection, the columns are the fixed COLUMNS followed by every key any row
        // holds, with duplicates removed in first-seen order.
        val columns = projection ?: (COLUMNS + rows.flatMap { it.keySet() }).distinct().toTypedArray()
        // COUNT columns get the size of the whole listing, not of the page. For example, 70
        // written files queried with limit 60 give 60 rows, each with a count of 70.
        return MatrixCursor(columns).apply { page.forEach { row -> addRow(columns.map { column(row, it, listed.size) }) } }
    }

    /**
     * The bundle form ignores selection and sort, and passes on only QUERY_ARG_SQL_LIMIT. A limit
     * without an "offset" part matches no page, so the whole listing is returned.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancel: CancellationSignal?): Cursor =
        query(uri, projection, null, null, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.let { "limit $it" })

    private fun column(row: ContentValues, name: String, count: Int): Any? {
        // Values stored in the row win over the ones computed from the file below.
        if (row.containsKey(name)) return row.get(name)
        val f = file(row)
        return when (name) {
            MediaStore.MediaColumns.MIME_TYPE -> "image/jpeg"
            MediaStore.MediaColumns.DISPLAY_NAME -> f.name
            MediaStore.MediaColumns.SIZE -> f.length()
            MediaStore.MediaColumns.WIDTH -> imageSize(f).first
            MediaStore.MediaColumns.HEIGHT -> imageSize(f).second
            MediaStore.MediaColumns.BUCKET_ID -> 1L
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> "Camera"
            // The media store gives dates in seconds since the epoch, so the file's millisecond
            // timestamp is divided by 1000.
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
            MediaStore.Files.FileColumns.MEDIA_TYPE -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            else -> if (name.startsWith("COUNT")) count else 0
        }
    }

    /** The picture's width and height, read from its header (0, 0 while the file is not written yet). */
    private fun imageSize(f: File): Pair<Int, Int> = runCatching {
        // A missing or unreadable file, or a format that no ImageIO reader knows, throws inside
        // runCatching and yields (0, 0).
        ImageIO.createImageInputStream(f).use { input ->
            val reader = ImageIO.getImageReaders(input).next()
            // Only the header is read to get the size. No pixels are decoded.
            reader.input = input
            (reader.getWidth(0) to reader.getHeight(0)).also { reader.dispose() }
        }
    }.getOrDefault(0 to 0)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // An unknown id updates nothing and returns 0. Otherwise the values are merged over the
        // row, replacing the keys they share.
        val row = row(uri) ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    /**
     * For an unknown id, row() is null, remove finds nothing, and 0 is returned. The file itself
     * stays on disk.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = if (rows.remove(row(uri))) 1 else 0

    /**
     * Unknown rows, and rows without a MIME type, are reported as JPEG.
     */
    override fun getType(uri: Uri): String = row(uri)?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "image/jpeg"

    private companion object {
        /**
         * These are the columns given first when a query names no projection. Each one is either
         * stored or computed in column().
         */
        val COLUMNS = listOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED)
    }
}

/** Installs the device's media store (DeviceMediaStore) for this test. */
fun installMediaStore(): DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)

/** Writes a JPEG picture of the given size to [out] and closes it: a colour gradient, or one solid [rgb] colour. */
fun writeJpeg(out: OutputStream, width: Int = 64, height: Int = 48, rgb: Int? = null): Unit = out.use {
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // Without rgb, red grows along x and green along y, while blue is fixed. Example: in a 64x48
    // image, pixel (32, 24) gets red 32*255/64 = 127 and green 24*255/48 = 127.
    for (x in 0 until width) for (y in 0 until height) img.setRGB(x, y, rgb ?: ((x * 255 / width shl 16) or (y * 255 / height shl 8) or 0x80))
    ImageIO.write(img, "jpg", it)
}

/**
 * A photo added to the device's album through the media store, with the GPS position in its EXIF when given
 * (degrees, minutes, seconds as rationals: "30/1,15/1,0/1" = 30.25) and the time it was taken ("2024:05:01 06:30:00").
 */
fun albumPhoto(latitude: String? = null, longitude: String? = null, takenAt: String? = null, width: Int = 64, height: Int = 48, rgb: Int? = null) {
    val resolver = app.contentResolver
    // With empty values, the provider picks the default path IMG_<id>.jpg under DCIM/Camera. The
    // !! fails if no media store was installed.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())!!
    // writeJpeg closes the stream, so the file is complete, and listed, before any EXIF is
    // written.
    writeJpeg(resolver.openOutputStream(uri)!!, width, height, rgb)
    // Without a latitude or a time there is no EXIF to write. A longitude given without a latitude
    // is ignored.
    if (latitude == null && takenAt == null) return
    // The file's path is read back from the single row, because ExifInterface here works on a
    // path.
    val path = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
    ExifInterface(path).apply {
        if (latitude != null && longitude != null) {
            // The references are fixed to N and E, so only northern and eastern positions can be
            // expressed.
            setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude); setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N")
            setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude); setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E")
        }
        if (takenAt != null) setAttribute(ExifInterface.TAG_DATETIME, takenAt)
        // saveAttributes rewrites the JPEG file in place with the new EXIF.
        saveAttributes()
    }
}

/**
 * Waits until PictureSelector's album has loaded its last page. A page that reports back later cancels every
 * task of the library's IO pool, the compression of photos picked meanwhile too, and the pick never returns.
 */
fun awaitAlbumLoaded(gallery: PictureBaseActivity) {
    // This reads the private field by name, so it breaks if the library renames it.
    val hasMore = PictureBaseActivity::class.java.getDeclaredField("isHasMore").apply { isAccessible = true }
    // The clock runs on each round, so the album's delayed loading of further pages proceeds.
    waitUntilWithClock { !hasMore.getBoolean(gallery) }
}
