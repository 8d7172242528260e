// Stand-in for ArcGIS Runtime's LocationDisplay: the device location from Android's
// LocationManager (GPS, and network when enabled), its listeners and the auto-pan mode that
// recenters the MapView on each fix.
package com.esri.arcgisruntime.mapping.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReferences

/**
 * No location symbol is drawn on the map, as the SDK's LocationDisplay does.
 */
class LocationDisplay internal constructor(private val mapView: MapView) {

    enum class AutoPanMode { OFF, RECENTER, NAVIGATION, COMPASS_NAVIGATION }

    class AutoPanModeChangedEvent internal constructor(val autoPanMode: AutoPanMode)

    class DataSourceStatusChangedEvent internal constructor(val isStarted: Boolean, val error: Throwable?)

    class LocationChangedEvent internal constructor(val location: Location)

    /** One fix; position is a WGS84 point. */
    class Location internal constructor(private val point: Point) {
        val position: Point get() = point
    }

    fun interface AutoPanModeChangedListener {
        fun onAutoPanModeChanged(event: AutoPanModeChangedEvent)
    }

    fun interface DataSourceStatusChangedListener {
        fun onStatusChanged(event: DataSourceStatusChangedEvent)
    }

    fun interface LocationChangedListener {
        fun onLocationChanged(event: LocationChangedEvent)
    }

    private val autoPanListeners = ArrayList<AutoPanModeChangedListener>()
    private val statusListeners = ArrayList<DataSourceStatusChangedListener>()
    private val locationListeners = ArrayList<LocationChangedListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastLocation: Location? = null
    /**
     * Only longitude and latitude are kept; the SDK's Location also carries accuracy, course,
     * speed and time.
     */
    private val androidListener = LocationListener { fix ->
        onFix(Location(Point(fix.longitude, fix.latitude, SpatialReferences.getWgs84())))
    }

    var autoPanMode: AutoPanMode = AutoPanMode.OFF
        set(value) {
            if (field == value) return
            field = value
            val event = AutoPanModeChangedEvent(value)
            for (listener in autoPanListeners.toList()) listener.onAutoPanModeChanged(event)
        }

    var isStarted: Boolean = false
        private set

    /** The last fix; throws NullPointerException before the first one (the SDK returns null). */
    val location: Location get() = lastLocation ?: throw NullPointerException("no location yet")

    fun addAutoPanModeChangedListener(listener: AutoPanModeChangedListener) {
        autoPanListeners.add(listener)
    }

    fun addDataSourceStatusChangedListener(listener: DataSourceStatusChangedListener) {
        statusListeners.add(listener)
    }

    fun addLocationChangedListener(listener: LocationChangedListener) {
        locationListeners.add(listener)
    }

    fun removeLocationChangedListener(listener: LocationChangedListener) {
        locationListeners.remove(listener)
    }

    /** Requests updates on the main looper; the outcome reaches the data-source-status listeners. */
    fun startAsync() {
        if (isStarted) return
        val context = mapView.context
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = manager.allProviders.filter {
            it == LocationManager.GPS_PROVIDER || (it == LocationManager.NETWORK_PROVIDER && manager.isProviderEnabled(it))
        }
        var error: Throwable? = when {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                SecurityException("location permission not granted")
            providers.isEmpty() -> IllegalStateException("no location provider")
            else -> null
        }
        if (error == null) {
            try {
                for (provider in providers) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, androidListener, Looper.getMainLooper())
                }
            } catch (e: Exception) {
                manager.removeUpdates(androidListener)
                error = e
            }
        }
        isStarted = error == null
        postStatus(DataSourceStatusChangedEvent(isStarted, error))
    }

    /** Ends the location updates that startAsync requested. */
    fun stop() {
        if (!isStarted) return
        (mapView.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(androidListener)
        isStarted = false
    }

    private fun postStatus(event: DataSourceStatusChangedEvent) {
        mainHandler.post { for (listener in statusListeners.toList()) listener.onStatusChanged(event) }
    }

    private fun onFix(location: Location) {
        lastLocation = location
        val event = LocationChangedEvent(location)
        for (listener in locationListeners.toList()) listener.onLocationChanged(event)
        // Every mode but OFF only recenters; in the SDK NAVIGATION and COMPASS_NAVIGATION also
        // rotate the map by course or compass heading.
        if (autoPanMode != AutoPanMode.OFF) mapView.setViewpointCenterAsync(location.position)
    }
}
