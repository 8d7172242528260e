/*
 * Asks for the storage or camera permission group through PermissionUtils and reports the outcome
 * as a ResultVO. The caller gets success with no data when the group is granted, or an error with
 * an empty message when it is denied.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.app.Activity
import com.blankj.utilcode.util.PermissionUtils
import com.obriro.x.util.ResultVO

class ExActivityStorePermission(act: Activity) {
    var activity: Activity = act
    fun getStore(done: (vo: ResultVO) -> Unit) {
        PermissionUtils.permission("STORAGE").callback(object : PermissionUtils.FullCallback {
            override fun onGranted(permissionsGranted: MutableList<String>) {
                done(ResultVO.success())
            }

            override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                // Permanent denials and ordinary denials are not told apart here.
                done(ResultVO.error(""))
            }
        }).request()
    }
    fun getCamera(done: (vo: ResultVO) -> Unit){
        PermissionUtils.permission("CAMERA").callback(object : PermissionUtils.FullCallback {
            override fun onGranted(permissionsGranted: MutableList<String>) {
                done(ResultVO.success())
            }

            override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                done(ResultVO.error(""))
            }
        }).request()
    }
    companion object {
        /**
         * Same value, 100, as the location settings request code in ExActivityLocation.
         */
        val REQUEST_C_PERMISSION_CODE = 100
        private val TAG = "ExActivityStorePermission"

    }
}
