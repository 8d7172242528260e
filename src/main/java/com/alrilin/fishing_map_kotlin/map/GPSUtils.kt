package com.alrilin.fishing_map_kotlin.map

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * Whether location is switched on, and the newest position Android already knows.
 */
class GPSUtils private constructor(context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun isLocationProviderEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The most recent last-known fix over the enabled providers, or null when there is none. It
     * does not wait for a new fix. Read only after the location permission is granted.
     */
    val location: Location?
        @SuppressLint("MissingPermission")
        get() {
            var newest: Location? = null
            for (provider in locationManager.getProviders(true)) {
                val l = locationManager.getLastKnownLocation(provider) ?: continue
                if (newest == null || l.time > newest.time) {
                    newest = l
                }
            }
            return newest
        }

    companion object {
        fun getInstance(context: Context): GPSUtils {
            return GPSUtils(context.applicationContext ?: context)
        }
    }
}
