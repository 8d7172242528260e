/*
 * Hosts the main map screen. The first onCreateView inflates the layout and sets up the MapView,
 * its location display, four graphics overlays, the buttons and touch handling. It then loads
 * recorded tracks, shared tracks and points, and registers a local broadcast receiver. The
 * companion keeps the inflated root and an init flag, so a later onCreateView returns that same
 * view instead of building a new one. A single tap identifies a graphic in the point overlay and
 * passes it, or null, to each handler in mapTargetClickedList. A long press opens an action menu
 * for that spot, and once startUpdatingLocation is called, location changes feed WGS84 points to
 * recode_track.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.esri.arcgisruntime.concurrent.ListenableFuture
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.IdentifyGraphicsOverlayResult
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.mapping.view.WrapAroundMode
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.manager.PointInfoManager
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.map.MapViewUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExHomeFragmentTools.handleMapScale
import com.alrilin.fishing_map_kotlin.ui.home.ExHomeFragmentTools.initSketchTool
import com.alrilin.fishing_map_kotlin.ui.home.ExHomeFragmentTools.showSketch
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.reloadPoint
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.showGraphicsCallOut
import com.alrilin.fishing_map_kotlin.ui.home.ExShareToMeList.initShareToMe
import com.alrilin.fishing_map_kotlin.ui.home.ExShareToMeList.loadShareData
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.initRecodeTrack
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.initShareToMeRecodeTrack
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.recode_track
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.saveHIRecodeTrackListToLocal
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.showHIRecodeTracker
import com.alrilin.fishing_map_kotlin.utils.ExActivityLocation
import com.alrilin.fishing_map_kotlin.utils.ShotCutUtils
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.badgeView.Badge
import com.alrilin.fishing_map_kotlin.view.badgeView.QBadgeView
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener
import kotlin.math.roundToInt

class HomeFragment : Fragment() {

    companion object {
        private const val TAG = "HomeFragment"

        /**
         * Lives in the companion, so it outlasts any one fragment instance; onCreateView sets it
         * to true once and never resets it.
         */
        var isInit = false

        /**
         * The root view from the first inflation, handed back by every later onCreateView while
         * isInit is true and homeFragment is set.
         */
        var rootView: View? = null
        /**
         * Local broadcast actions that make the receiver save the history track list and redraw
         * it.
         */
        const val RECODE_TRACK_MAP_DEL = "recode_track_map_del"
        const val RECODE_TRACK_LIST_DEL = "recode_track_list_del"

        /**
         * Sixteen ascending values from 20 to 2000000, shared by all instances through the
         * companion.
         */
        val SCALE_MATCH =
            intArrayOf(20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000)

    }

    lateinit var mainActivity: MainActivity

    /**
     * Handlers run in insertion order after each single-tap identify; each receives the hit
     * graphic or null when nothing was hit.
     */
    var mapTargetClickedList: MutableList<(Graphic?) -> Unit> = ArrayList()

    /**
     * True while the share-to-me panel is open; a long press does nothing while it is set.
     */
    var showMapMarkerInfo: Boolean = false

    lateinit var root: View

    lateinit var mapView: MapView

    lateinit var locationDisplay: LocationDisplay

    var shareToMeBadge: Badge? = null

    lateinit var shareToMeImageView: ImageButton

    lateinit var shareToMeLayout: ConstraintLayout

    lateinit var toMeLocation: ImageButton

    lateinit var northCompass: ImageButton

    /**
     * History tracks are drawn in blue, the track being recorded in green, and shared tracks in
     * yellow, each on its own overlay so one set can be cleared without touching the others.
     */
    val hiRecodeTrackOverlayer: GraphicsOverlay = GraphicsOverlay()

    val hiRecodeLineSymbol: SimpleLineSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 2f)

    var currentRecodeTrackOverlayer: GraphicsOverlay = GraphicsOverlay()

    val currentRecodeLineSymbol: SimpleLineSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.GREEN, 2f)

    /**
     * Built in the spatial reference returned by MapUtils.ref, so points appended to it must
     * be in that reference.
     */
    var currentRecodePolylineBuilder: PolylineBuilder = PolylineBuilder(MapUtils.ref)

    val shareRecodeTrackOverlayer: GraphicsOverlay = GraphicsOverlay()

    val shareRecodeLineSymbol: SimpleLineSymbol = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.YELLOW, 2f)

    /**
     * Defaults to zero.
     */
    var mapScale: Double = 0.0

    lateinit var scaleView: ImageView

    lateinit var scaleText: TextView

    lateinit var callOutContent: TextView

    lateinit var broadcastReceiver: BroadcastReceiver

    lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * The only overlay that single-tap identify searches; graphics on the track overlays are never
     * returned to the tap handlers.
     */
    var graphicsOverlay: GraphicsOverlay = GraphicsOverlay()

    lateinit var pointInfoManager: PointInfoManager

    /**
     * Kept in one field so stopUpdatingLocation removes exactly the instance that
     * startUpdatingLocation added. Each fix is converted to WGS84 before it reaches recode_track.
     */
    var listener: LocationDisplay.LocationChangedListener =
        LocationDisplay.LocationChangedListener {
            val location: Point = it.location.position
            val wG84Point: Point = MapUtils.getWG84Point(location)
            recode_track(wG84Point)

        }

    val gson: Gson = JsonUtil.gson


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment must be hosted by MainActivity; any other host makes this cast throw a
        // ClassCastException.
        mainActivity = context as MainActivity
        // The map view is built once and reused when the fragment is recreated
        if (isInit && mainActivity.homeFragment != null) {
            // Clearing the container lets the cached root, which may still be a child there, be
            // attached again, because Android refuses to add a view that already has a parent.
            container?.removeAllViews()
            return rootView
        }
        isInit = true
        root = inflater.inflate(R.layout.fragment_home, container, false)
        // homeFragment is set before the init helpers run, and that non-null value is what makes
        // later onCreateView calls take the cached path.
        mainActivity.homeFragment = this
        pointInfoManager = PointInfoManager(mainActivity)
        initMapView()
        initRecodeTrack()
        initShareToMeRecodeTrack()
        rootView = root
        initBroad()
        reloadPoint()
        initShareToMe()
        showShareCount()
        return root
    }

    private fun initMapView() {
        mapView = root.findViewById(R.id.mapView)
        mapView.isAttributionTextVisible = false
        mapView.map = MapUtils.getMap()
        locationDisplay = mapView.locationDisplay
        MapViewUtils.setMapType(mapView)
        // Turning auto-pan off restores the location button's icon. The screen stays on during
        // either navigation mode or while a track is being recorded. The recording flag is only
        // checked when the pan mode changes.
        mapView.locationDisplay.addAutoPanModeChangedListener {
            it.run {
                if (autoPanMode == LocationDisplay.AutoPanMode.OFF) {
                    toMeLocation.setImageResource(R.drawable.map_to_me_location)
                }
                if (autoPanMode == LocationDisplay.AutoPanMode.NAVIGATION
                    || autoPanMode == LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
                    || G.G_IS_RECODE_TRACK
                ) {
                    mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        // When the data source stops with an error, location access is requested through
        // ExActivityLocation. Only on success is the display restarted and the weather set up.
        locationDisplay.addDataSourceStatusChangedListener {
            if (!it.isStarted && it.error != null) {
                ExActivityLocation(mainActivity).getLocation {
                    run {
                        if (it.isSuccess) {
                            locationDisplay.startAsync()
                            mainActivity.exMainActivityWeather.initWeather()
                        }
                    }
                }
            }
        }
        locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER
        locationDisplay.startAsync()
        val mapFullScreen: ImageButton = root.findViewById(R.id.home_map_fullscreen)
        mapFullScreen.setOnClickListener { setFullScreen() }

        val mapScreenShot: ImageButton = root.findViewById(R.id.home_map_screen_shot)
        mapScreenShot.setOnClickListener { ShotCutUtils.shot_cut_image(mainActivity) }
        shareToMeImageView = root.findViewById(R.id.home_map_share_to_me)
        shareToMeImageView.setOnClickListener { shareToMe() }
        // The badge is bound to the share button and starts at zero until showShareCount sets the
        // real count.
        shareToMeBadge = QBadgeView(mainActivity).bindTarget(shareToMeImageView)
        shareToMeBadge!!.setBadgeNumber(0)
        toMeLocation = root.findViewById(R.id.home_map_to_me_location)
        toMeLocation.setOnClickListener {
            MapViewUtils.setCurrentLocation(
                mapView,
                toMeLocation
            )
        }
        northCompass = root.findViewById(R.id.home_map_north_compass)
        northCompass.setOnClickListener { mapView.setViewpointRotationAsync(0.0) }
        // The rotation is negated so the compass icon turns against the map and keeps pointing
        // north.
        mapView.addMapRotationChangedListener { northCompass.rotation = -mapView.mapRotation.toFloat() }
        mapView.setWrapAroundMode(WrapAroundMode.DISABLED)
        val recodeTrackButton: ImageButton = root.findViewById(R.id.home_map_recode_track)
        recodeTrackButton.setOnClickListener {
            val recodeTrackIntent = Intent(mainActivity, RecodeTrackActivity::class.java)
            startActivity(recodeTrackIntent)
        }
        val changeMapViewButton: ImageButton = root.findViewById(R.id.home_map_change_map)
        changeMapViewButton.setOnClickListener { MapViewUtils.changeMap(mapView, mainActivity) }
        val rulerButton: ImageButton = root.findViewById(R.id.home_map_ruler)
        rulerButton.setOnClickListener { showSketch() }
        // Overlays are drawn in list order, so shared tracks end up above the current track, which
        // sits above history tracks and then points.
        mapView.graphicsOverlays.add(graphicsOverlay)
        mapView.graphicsOverlays.add(hiRecodeTrackOverlayer)
        mapView.graphicsOverlays.add(currentRecodeTrackOverlayer)
        mapView.graphicsOverlays.add(shareRecodeTrackOverlayer)
        mapView.setOnTouchListener(object : DefaultMapViewOnTouchListener(mainActivity, mapView) {

            // Float touch coordinates are rounded to whole pixels for identify, and returning true
            // consumes the tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                var screenPoint: android.graphics.Point =
                    android.graphics.Point(e.x.roundToInt(), e.y.roundToInt())
                tapMapMarkerPoint(screenPoint)
                return true
            }

            // The screen point is turned into a map location and then into WGS84, so mapLongPress
            // receives longitude as x and latitude as y.
            override fun onLongPress(e: MotionEvent) {
                Log.i(TAG, "地图的事件")
                if (!showMapMarkerInfo) {
                    var screenPoint: android.graphics.Point =
                        android.graphics.Point(e.x.roundToInt(), e.y.roundToInt())
                    var longPressPoint: Point = mapView.screenToLocation(screenPoint)
                    longPressPoint = MapUtils.getWG84Point(longPressPoint)
                    mapLongPress(longPressPoint)
                }
            }
        })
        // One single-line TextView serves as the callout content, and showGraphicsCallOut changes
        // its text rather than creating a new view.
        callOutContent = TextView(mainActivity)
        callOutContent.setSingleLine()
        callOutContent.text = ""
        mapView.callout.content = callOutContent
        mapTargetClickedList.add { showGraphicsCallOut(it, true) }
        mapTargetClickedList.add {
            // Reads the device's current location on every tap, converted to WGS84, to pass along
            // with the tapped graphic.
            ExMapTargetInfo.setTarget(
                this,
                it,
                MapUtils.getWG84Point(mapView.locationDisplay.location.position)
            )
        }
        initSketchTool()
        initMapScale()
        ExMapTargetInfo.initMapTargetView(this)
    }

    private fun initBroad() {
        localBroadcastManager = LocalBroadcastManager.getInstance(mainActivity)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Both deletion actions do the same thing: save the history list locally first,
                // then redraw it from that list.
                if (intent.action == RECODE_TRACK_MAP_DEL
                    || intent.action == RECODE_TRACK_LIST_DEL
                ) {
                    saveHIRecodeTrackListToLocal()
                    showHIRecodeTracker()
                } else if (intent.action == "notifyBroadcast") {
                    // A missing or empty type is ignored, and so is any type not listed below.
                    // Each reload also refreshes the unread share badge.
                    val type = intent.getStringExtra("type")
                    if (Utils.isEmpty(type)) {
                        return
                    }
                    when (type) {
                        "reloadRecodeTrackShare" -> {
                            initShareToMeRecodeTrack()
                            showShareCount()
                        }
                        "reloadPointShare", "sharePointChanged" -> {
                            reloadPoint()
                            showShareCount()
                        }
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(RECODE_TRACK_MAP_DEL)
        filter.addAction(RECODE_TRACK_LIST_DEL)
        filter.addAction("notifyBroadcast")
        localBroadcastManager.registerReceiver(broadcastReceiver, filter)
    }

    private fun initMapScale() {
        scaleView = root.findViewById(R.id.home_map_scale_view)
        scaleText = root.findViewById(R.id.home_map_scale_text)
        // handleMapScale runs on every scale change, including each step of a zoom animation.
        mapView.addMapScaleChangedListener {
            handleMapScale()
        }
    }

    private fun setFullScreen() {
        setBarShow()
    }

    /**
     * The action bar's visibility decides the toggle. The bottom navigation view is shown or
     * hidden along with it, so the two stay in step.
     */
    private fun setBarShow() {
        if (!mainActivity.supportActionBar!!.isShowing) {
            mainActivity.supportActionBar!!.show()
            mainActivity.navView.visibility = View.VISIBLE
        } else {
            mainActivity.supportActionBar!!.hide()
            mainActivity.navView.visibility = View.GONE
        }
    }

    /**
     * Opening the panel hides the navigation view, blocks the long-press menu and loads the share
     * data. Closing it undoes the first two but does not clear the loaded data.
     */
    private fun shareToMe() {
        if (shareToMeLayout.visibility == View.GONE) {
            shareToMeLayout.visibility = View.VISIBLE
            showMapMarkerInfo = true
            mainActivity.navView.visibility = View.GONE
            loadShareData()
        } else {
            showMapMarkerInfo = false
            shareToMeLayout.visibility = View.GONE
            mainActivity.navView.visibility = View.VISIBLE
        }
    }

    public fun startUpdatingLocation() {
        mapView.locationDisplay.addLocationChangedListener(listener)
    }

    public fun stopUpdatingLocation() {
        mapView.locationDisplay.removeLocationChangedListener(listener)
    }

    /**
     * The menu position picks the action: 0 opens FishingPointActivity and 1 opens
     * MapMarkerActivity, both with the coordinates as string extras. 2 starts navigation to the
     * point. For example, x 120.5 is sent as "120.5".
     */
    public fun mapLongPress(point: Point) {
        XPopup.Builder(activity)
            .asBottomList(
                "请选择需要的操作", arrayOf("添加钓点(地图选中位置)", "添加标记(地图选中位置)", "导航"),
                OnSelectListener { position, text ->
                    when (position) {
                        0 -> {
                            val fishingPointIntent =
                                Intent(mainActivity, FishingPointActivity::class.java)
                            fishingPointIntent.putExtra("longitude", point.x.toString())
                            fishingPointIntent.putExtra("latitude", point.y.toString())
                            startActivity(fishingPointIntent)
                        }
                        1 -> {
                            val pointIntent =
                                Intent(mainActivity, MapMarkerActivity::class.java)
                            pointIntent.putExtra("longitude", point.x.toString())
                            pointIntent.putExtra("latitude", point.y.toString())
                            startActivity(pointIntent)
                        }
                        2 -> {
                            MapUtils.navi(mainActivity, point, "地图选中位置")
                        }
                    }
                })
            .show()
    }

    public fun tapMapMarkerPoint(screenPoint: android.graphics.Point) {
        // Searches only the point overlay within a tolerance of 10, returns graphics rather than
        // popups only, and stops at one result, so at most the topmost graphic is reported.
        var identifyFuture: ListenableFuture<IdentifyGraphicsOverlayResult> =
            mapView.identifyGraphicsOverlayAsync(
                graphicsOverlay,
                screenPoint, 10.toDouble(), false, 1
            )
        // The listener runs after the future completes, so get does not block here. Any failure,
        // including a null result, is caught and printed, and no handler is called.
        identifyFuture.addDoneListener(Runnable {
            try {
                var identifyLayerResults: IdentifyGraphicsOverlayResult? = identifyFuture.get()
                var graphic: Graphic? = null
                if (!identifyLayerResults!!.graphics.isEmpty()) {
                    graphic = identifyLayerResults.graphics.first()
                }
                // Every handler is notified, also with null when nothing was hit
                for (graphicsFun in mapTargetClickedList) {
                    graphicsFun(graphic)
                }

            } catch (e: Exception) {
                // on any error, display the stack trace.
                e.printStackTrace()
            }
        })
    }

    public fun showShareCount() {
        // The request's msg is parsed as the unread count, so "3" shows 3. A null or non-numeric
        // msg shows 0, and an unsuccessful request leaves the badge unchanged.
        SR().setActivity(mainActivity)
            .getApi(ApiClient.instance.service.getShareNoIsReadCount()) {
                if (it.isSuccess) {
                    if (it.msg != null) {
                        try {
                            shareToMeBadge?.setBadgeNumber(Integer.parseInt(it.msg!!))
                        } catch (e: Exception) {
                            shareToMeBadge?.setBadgeNumber(0)
                        }
                    } else {
                        shareToMeBadge?.setBadgeNumber(0)
                    }
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initBroad, which runs once per fragment.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        Log.i(TAG, "homeFragment销毁")
    }


}
