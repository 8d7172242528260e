/*
 * Gets the device's current coordinates for an Activity, asking for the location permission group
 * first and reporting through a ResultVO callback. Once permission is granted, it reads the
 * location from GPSUtils. A usable fix gives a success map with longitude and latitude as strings
 * plus the Location object. A fix that is missing or has a zero coordinate is retried by calling
 * getLocation again. If the location provider is off, a non-cancelable dialog offers the system
 * location settings page.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.PermissionUtils
import com.alrilin.fishing_map_kotlin.map.GPSUtils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO

class ExActivityLocation(act: Activity) {
    var activity: Activity = act
    /**
     * Counts failed reads on this instance across every getLocation call; the limit of 30 applies
     * to this running total.
     */
    var count: Int = 0
    fun getLocation(done: (vo: ResultVO) -> Unit) {
        PermissionUtils.permission("LOCATION").callback(object : PermissionUtils.FullCallback {
            override fun onGranted(permissionsGranted: MutableList<String>) {
                if (GPSUtils.getInstance(activity).isLocationProviderEnabled()) {
                    //检查是否获取地理位置

                    var location = GPSUtils.getInstance(activity).location
                    // Only a coordinate of exactly 0 counts as missing and triggers a retry.
                    if (location != null && location.longitude != 0.0 && location.latitude != 0.0) {

                        var map = GMap<String, Any>()
                        map.add("longitude", location.longitude.toString())
                                .add("latitude", location.latitude.toString())
                                .add("location", location)
                        Log.i(TAG, "获取到位置：" + JsonUtil.gson.toJson(map))
                        done(ResultVO.success(map))
                    } else {
                        Log.i(TAG, "未能获取位置")
                        // Each retry runs the whole permission request again; once the count
                        // reaches 30, the caller gets an error instead.
                        count++
                        if (count < 30) {
                            getLocation(done)
                        } else {
                            done(ResultVO.error("未能获取位置"))
                        }

                    }
                } else {
                    requestLocation()

                    // Reported at once, without waiting for the user's choice in the dialog.
                    done(ResultVO.error(""))
                }
            }

            override fun onDenied(permissionsDeniedForever: MutableList<String>, permissionsDenied: MutableList<String>) {
                Log.i(TAG, "permissionsDeniedForever:" + JsonUtil.gson.toJson(permissionsDeniedForever))
                Log.i(TAG, "permissionsDenied:" + JsonUtil.gson.toJson(permissionsDenied))

                done(ResultVO.error(""))
            }
        }).request()
    }

    private fun requestLocation() {
        var dr = AlertDialog.Builder(activity).setMessage("本应用需要获取地理位置，请打开获取位置的开关").setCancelable(false).setPositiveButton(android.R.string.ok) { d, w ->
            d.dismiss()
            gotoSysLocationSettingsPage()
        }.setNegativeButton(android.R.string.cancel) { d, w ->
            d.dismiss()
        }.
                create()
        dr.show()
    }

    private fun gotoSysLocationSettingsPage() {
        var intent = Intent()
        intent.action = "android.settings.LOCATION_SOURCE_SETTINGS"
        // The result returns to the Activity's onActivityResult with code 100; this class does not
        // handle it.
        activity.startActivityForResult(intent, REQUEST_LOCATION_PERMISSION_CODE)
    }

    companion object {
        val REQUEST_LOCATION_PERMISSION_CODE = 100
        private val TAG = "ExActivityLocation"

    }
}
