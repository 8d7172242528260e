/*
 * Turns a picked LocalMedia photo into a new PointInfoImage record marked "add". Metadata comes
 * from the EXIF of the real path, and pixels come from the compressed path. The image is either
 * copied into the app image folder with a thumbnail beside it, or kept in memory as byte arrays.
 * Any exception gives null.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.luck.picture.lib.entity.LocalMedia
import java.util.UUID

class LocalMediaUtils {
    companion object {


        // Storage Permissions
        private val REQUEST_EXTERNAL_STORAGE = 1
        private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        /**
         * 从LocalMedia 获取原始图像
         */
        fun LocalMedia.getPointImage(activity: Activity, isLocal: Boolean): PointInfoImage? {
            try {
                var ei = ExifInterface(this.realPath)

                var image = PointInfoImage()
                // The id and the file name come from two separate random UUIDs, so the stored file
                // name does not match the record id.
                image.id = UUID.randomUUID().toString()
                image.__status = "add"
                image.fileName = UUID.randomUUID().toString() + ".jpeg"
                var longitude = ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
                var latitude = ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
                // Coordinates are set only when both EXIF tags are present; EXIF stores each as
                // degree, minute and second rationals without a hemisphere sign.
                if (!Utils.isEmpty(longitude) && !Utils.isEmpty(latitude)) {
                    image.latitude = MapUtils.score2dimensionality(latitude)
                    image.longitude = MapUtils.score2dimensionality(longitude)
                }
                var date = ei.getAttribute(ExifInterface.TAG_DATETIME)
                if (!Utils.isEmpty(date)) {
                    image.bDate = Utils.string2Date(date)
                }
                image.originID = this.realPath

                var originPath = this.compressPath
                // The thumbnail bitmap is built once, downsampled toward the G thumbnail width and
                // height, and used by both branches.
                var bm = ImageUtils.compressBySampleSize(BitmapFactory.decodeFile(originPath), G.G_IMG_THUM_SIZE_WIDTH, G.G_IMG_THUM_SIZE_HEIGHT)
                // The local copy keeps the compressed file's bytes unchanged; the thumbnail is
                // saved under the name that PointInfoImage derives from the new path.
                if (isLocal) {
                    var newPath = G.G_PATH_IMAGE + image.fileName!!
                    FileUtils.copy(originPath, newPath)
                    //缩略文件
                    ImageUtils.save(bm, PointInfoImage.getThumName(newPath), Bitmap.CompressFormat.JPEG)
                } else {
                    image.binaryFile = ImageUtils.bitmap2Bytes(BitmapFactory.decodeFile(originPath))
                    image.binaryThumbFile = ImageUtils.bitmap2Bytes(bm)
                }


                return image
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }


}
