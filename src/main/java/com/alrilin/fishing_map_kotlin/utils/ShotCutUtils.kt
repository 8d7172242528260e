/*
 * Captures the current activity window as a screenshot and stamps a text watermark on it. It then
 * saves the image to the photo album and opens the system share sheet for the saved file. Storage
 * permission is requested first, and the capture runs only after that permission is granted.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils

object ShotCutUtils {
    internal val TAG = "ShotCutUtils"

    /**
     * On denial it only logs, so the user gets no message and no capture happens.
     */
    fun shot_cut_image(activity: Activity) {
        Log.i(TAG, "申请权限")
        //申请存储权限
        PermissionUtils.permissionGroup("STORAGE")
            .callback(object : PermissionUtils.FullCallback {
                override fun onGranted(permissionsGranted: List<String>) {
                    Log.i(TAG, "开始截图")
                    done_shot_cut(activity)
                }

                override fun onDenied(
                    permissionsDeniedForever: List<String>,
                    permissionsDenied: List<String>
                ) {
                    Log.i(TAG, "权限申请被拒绝")
                }
            })
            .theme { permissionActivity -> ScreenUtils.setFullScreen(permissionActivity) }//  设置沉浸式主题
            .request()
    }

    /**
     * Copies the window into a bitmap the size of the screen. The result arrives in a callback
     * instead of being returned, because PixelCopy works asynchronously.
     */
    internal fun done_shot_cut(activity: Activity) {
        // Never filled, so the copy rectangle always starts at 0,0. For example, a 1080 by 2340
        // screen gives Rect(0, 0, 1080, 2340).
        val windowOrigin = IntArray(2)
        var srcBitmap =
            Bitmap.createBitmap(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(), Bitmap.Config.ARGB_8888, true)
        // The handler on the main looper makes the result callback run on the UI thread, where
        // showing messages and starting the share activity are allowed.
        PixelCopy.request(
            activity.getWindow(),
            Rect(
                windowOrigin[0],
                windowOrigin[1],
                windowOrigin[0] + ScreenUtils.getScreenWidth(),
                windowOrigin[1] + ScreenUtils.getScreenHeight()
            ),
            srcBitmap,
            { copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    // Draws blue text at size 60, placed 450 pixels from the right edge and 300
                    // from the bottom. On a 1080-wide screen it starts at x 630.
                    srcBitmap = ImageUtils.addTextWatermark(
                        srcBitmap,
                        "钓鱼互动地图",
                        60,
                        Color.BLUE,
                        (ScreenUtils.getScreenWidth() - 450).toFloat(),
                        (ScreenUtils.getScreenHeight() - 300).toFloat()
                    )
                    // A null result means the save failed, so sharing is skipped and a message is
                    // shown instead.
                    val file = ImageUtils.save2Album(srcBitmap, Bitmap.CompressFormat.JPEG)
                    if (file == null) {
                        Msg.show(activity, "保存图片到相册失败,无法执行分享")

                    } else {
                        activity.startActivity(IntentUtils.getShareImageIntent(file))
                    }
                } else {
                    Msg.show(activity, "截图失败,无法执行分享")
                }
            }, Handler(Looper.getMainLooper())
        )
    }
}
