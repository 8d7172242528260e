/*
 * Drives the home map's tools under Robolectric: a long press that opens a new fishing point,
 * navigation to the pressed place, the full-screen, compass and my-location buttons, and the scale
 * bar. The top-level helpers turn Web Mercator metres back into WGS84 degrees and put the map at a
 * known centre and resolution. With that, each test can predict the coordinates or distances the
 * app must produce from a press in the middle of the view. Tests that press the map first log in a
 * new user and open the main screen through mapAtPressPlace.
 */
package com.alrilin.fishing_map_kotlin.map

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.longPress
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.pickInLatestList
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.takeAllStarted
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.waitUntil
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.mapping.view.LocationDisplay.AutoPanMode
import com.esri.arcgisruntime.mapping.view.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * Equatorial radius in metres, shared by the spherical Web Mercator formulas; inverseMercator
 * divides by it to get radians before converting them to degrees.
 */
internal const val R_EARTH = 6378137.0

/** Web Mercator metres -> WGS84 degrees [lon, lat] (the published spherical inverse). */
internal fun inverseMercator(x: Double, y: Double) =
    doubleArrayOf(x / R_EARTH * 180 / PI, (2 * atan(exp(y / R_EARTH)) - PI / 2) * 180 / PI)

/**
 * WKID 3857, so the centre point given to showAt is read as Web Mercator metres and not as
 * degrees.
 */
internal val mercator: SpatialReference = SpatialReference.create(3857)

/** Centres the map on a Web Mercator point with [metresPerPixel] resolution (160 dpi), as a pinch-zoom would. */
internal fun MapView.showAt(x: Double, y: Double, metresPerPixel: Double) {
    // The second argument is a map scale: metres per pixel times screen pixels per metre, which at
    // 160 dpi is 160 / 0.0254, about 6299.2; 0.5 m a pixel thus becomes a scale of about 3149.6.
    setViewpointCenterAsync(Point(x, y, mercator), metresPerPixel * 160 / 0.0254)
    // The condition is already true, so this relies on waitUntil itself to let the asynchronous
    // viewpoint change take effect before callers read the map.
    waitUntil { true }
}

@RunWith(AppRunner::class)
class MapToolsTest {
    /**
     * Web Mercator easting and northing of the press place; inverseMercator turns (x, y) into
     * about 120.12° E and 30.21° N, the values the tests expect in intents.
     */
    private val x = 13_372_000.0
    private val y = 3_530_000.0

    /** The map of a new user's main screen, centred on (x, y) at 0.5 m a pixel. */
    private fun mapAtPressPlace(): HomeFragment {
        loginNewUser()
        val home = startMain().homeFragment!!
        home.mapView.showAt(x, y, 0.5)
        return home
    }

    @Test
    fun longPressAddsFishingPointAtTheWgs84OfThePressedPlace() {
        val home = mapAtPressPlace()
        val mv = home.mapView
        // A press at the exact middle of the view lands on the centre set by showAt, so the app
        // should report (x, y) converted to degrees.
        longPress(mv, mv.width / 2f, mv.height / 2f)
        // Option 0 of the operation list is the one that leads to FishingPointActivity, as the
        // next assertion checks.
        pickInLatestList(0, "请选择需要的操作")
        val intent = nextStarted()
        assertEquals(FishingPointActivity::class.java.name, intent.component!!.className)
        val (lon, lat) = inverseMercator(x, y).toList()
        // The editor receives its coordinates as string extras, so they are parsed back; 1e-7
        // degrees is about a centimetre on the ground.
        assertEquals(lon, intent.getStringExtra("longitude")!!.toDouble(), 1e-7)
        assertEquals(lat, intent.getStringExtra("latitude")!!.toDouble(), 1e-7)
    }

    @Test
    fun navigateSaysNotInstalledThenOpensTheMapAppWithGcj02() {
        val home = mapAtPressPlace()
        val mv = home.mapView
        takeAllStarted() // forgets the starts so far (the main screen after login)
        // Kept in a lambda because the same press and the two list picks run twice, before and
        // after the map app is installed.
        val navigate = {
            longPress(mv, mv.width / 2f, mv.height / 2f)
            pickInLatestList(2, "请选择需要的操作")
            pickInLatestList(1, "请选择导航类型")
        }
        navigate()
        // With the package missing the app only shows a message, and the shadow application
        // records no started activity.
        assertEquals("高德地图未安装", shownMessage())
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // Registers the package that the navigation option checks for in Robolectric's package
        // manager, so the second run takes the launching branch.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap" }
        })
        navigate()
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val uri = intent.data!!
        // Only the part before the query is compared; the destination is checked through its query
        // parameters one by one.
        assertEquals("amapuri://route/plan/", uri.toString().substringBefore('?'))
        val (lon, lat) = inverseMercator(x, y).toList()
        // The route URI carries GCJ-02 coordinates, so the expected values pass the WGS84 degrees
        // of the press place through the app's own converter.
        val gcj = CoordinateUtils.wgs84ToGcj02(lon, lat)
        assertEquals(gcj[0], uri.getQueryParameter("dlon")!!.toDouble(), 1e-7)
        assertEquals(gcj[1], uri.getQueryParameter("dlat")!!.toDouble(), 1e-7)
        assertEquals("地图选中位置", uri.getQueryParameter("dname"))
    }

    @Test
    fun fullScreenNorthCompassAndMyLocationCycle() {
        loginNewUser()
        val main = startMain()
        val root = main.homeFragment!!.root
        val mv = main.homeFragment!!.mapView
        val bar = main.supportActionBar!!

        // Each click toggles between full screen and normal, so calling this twice restores the
        // action bar and the bottom navigation.
        val fullScreen = {
            root.findViewById<View>(R.id.home_map_fullscreen).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))   // the bar's slide
        }
        fullScreen()
        assertFalse(bar.isShowing)
        assertEquals(View.GONE, main.navView.visibility)
        fullScreen()
        assertTrue(bar.isShowing)
        assertEquals(View.VISIBLE, main.navView.visibility)

        // the user turns the map (two-finger rotation); the compass turns the other way
        val compass = root.findViewById<View>(R.id.home_map_north_compass)
        // A map rotation of 30 degrees must turn the compass view by -30 degrees, so that its
        // needle keeps pointing north.
        mv.setViewpointRotationAsync(30.0)
        assertEquals(-30.0, compass.rotation.toDouble(), 1e-6)
        // Clicking the compass resets the map rotation to exactly 0, and the compass view follows.
        compass.performClick()
        assertEquals(0.0, mv.mapRotation, 0.0)
        assertEquals(0.0, compass.rotation.toDouble(), 1e-6)

        val toMe = root.findViewById<View>(R.id.home_map_to_me_location)
        // Kotlin's infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON)
        // != 0, which is true while the window keeps the screen on.
        val keepOn = { main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        // The location display starts in RECENTER; each click advances it from RECENTER to
        // NAVIGATION to COMPASS_NAVIGATION and back to RECENTER.
        assertEquals(AutoPanMode.RECENTER, mv.locationDisplay.autoPanMode)
        toMe.performClick()
        assertEquals(AutoPanMode.NAVIGATION, mv.locationDisplay.autoPanMode)
        assertTrue(keepOn())
        toMe.performClick()
        assertEquals(AutoPanMode.COMPASS_NAVIGATION, mv.locationDisplay.autoPanMode)
        assertTrue(keepOn())
        toMe.performClick()
        assertEquals(AutoPanMode.RECENTER, mv.locationDisplay.autoPanMode)
        assertEquals(G.G_IS_RECODE_TRACK, keepOn())   // a track being recorded keeps the screen on
    }

    @Test
    fun scaleBarFollowsTheZoom() {
        loginNewUser()
        val home = startMain().homeFragment!!
        val mv = home.mapView
        // at the equator a Web Mercator metre is a ground metre: the bar stands for a quarter of the
        // view's width, rounded up to the next step of the scale list
        mv.showAt(0.0, 0.0, 1.0)
        // The expected labels below rest on this 320 px width: 320 px at 1 m a pixel gives a
        // quarter of 80 m, and at 20 m a pixel a quarter of 1600 m.
        assertEquals(320, mv.width)
        assertEquals("100 米", home.scaleText.text.toString())   // quarter = 80 m
        mv.showAt(0.0, 0.0, 20.0)
        assertEquals("2 公里", home.scaleText.text.toString())   // quarter = 1600 m
    }
}
