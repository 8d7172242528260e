/*
 * Shows a point's photos as a horizontal card gallery, with an editable note for the photo in view
 * and a map that centres on that photo's location. onCreate reads the point id, type and start
 * position from the intent and closes the screen if the id or type is blank. It then builds the
 * map before the gallery, because the first changedItem call uses both the map's callout and the
 * note field. mPics, filled from BasePointActivity.pointImages, is the one list shared by the
 * adapter, note editing, deletion and the map markers. Note edits and deletions change that list
 * in memory and are announced by local broadcasts that carry the photo id.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.TransitionManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.manager.PointInfoManager
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.map.MapViewUtils
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.CardScaleHelper
import com.alrilin.fishing_map_kotlin.view.GalleryAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * The photo in view is tracked only through mCardScaleHelper.currentItemPos, which indexes mPics
 * in the note, delete and gallery-change paths.
 */
class PointImageActivity : RxAppCompatActivity() {

    lateinit var rmkEditText: EditText
    lateinit var mapView: MapView
    lateinit var constraintLayout: ConstraintLayout
    /**
     * Created with the activity, added to the map in initMapView and refilled from mPics by
     * loadMapGraphics.
     */
    private val graphicsOverlay = GraphicsOverlay()
    lateinit var locationDisplay: LocationDisplay
    lateinit var toMeLocation: ImageButton
    lateinit var northCompass: ImageButton

    private lateinit var pointID: String
    private lateinit var type: PointType

    private var isLocal = false

    /**
     * Tracks which of the two top constraints fullScreen last applied to the map.
     */
    private var isFullScreen = false
    lateinit var adapter: GalleryAdapter
    private lateinit var mCardScaleHelper: CardScaleHelper
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Copy of the shared photo list without add-image placeholders, so its indices match the
     * gallery cards.
     */
    val mPics: MutableList<PointInfoImage> = ArrayList()
    /**
     * False until the first photo with coordinates is centred; that one call also sets a scale of
     * 6000, and later calls keep the user's zoom.
     */
    private var isScale = false


    val gson = JsonUtil.gson


    /**
     * Reused on each toggle; fullScreen re-clones the live layout before each change.
     */
    private val constraintSet = ConstraintSet()

    lateinit var pointInfoManager: PointInfoManager

    companion object {
        private const val TAG = "PointImageActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_image)
        constraintLayout = findViewById(R.id.activity_point_image)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
        // A missing id extra becomes an empty string, which the blank check below rejects.
        pointID = intent.getStringExtra("id") ?: ""
        isLocal = intent.getBooleanExtra("isLocal", false)

        if (Utils.isEmpty(pointID)) {
            ToastUtils.showLong("无效标记点id")
            finish()
            return
        }

        val typeStr = intent.getStringExtra("type")

        if (!Utils.isEmpty(typeStr)) {
            // valueOf throws IllegalArgumentException if the text matches no PointType constant.
            type = PointType.valueOf(typeStr!!)
        } else {
            ToastUtils.showLong("参数type，不允许为空")
            finish()
            return
        }

        rmkEditText = findViewById(R.id.activity_point_image_rmk)
        // afterTextChanged also fires when changedItem replaces the text, so switching photos
        // sends a note broadcast as well as typing does.
        rmkEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                rmkTextChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Must run before initRecyclerView, whose first changedItem call reads mapView.callout.
        initMapView()
        mRecyclerView = findViewById(R.id.activity_point_image_recyclerview)
        initRecyclerView()

        val maxMap: ImageButton = findViewById(R.id.activity_point_image_map_fullscreen)
        maxMap.setOnClickListener {
            fullScreen()
        }
        // Draws a marker for every listed photo that has both coordinates.
        loadMapGraphics()
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView.layoutManager = layoutManager

        pointInfoManager = PointInfoManager(this)

        // Static list handed over by the point screen; items flagged isAddImage are placeholder
        // cards and are skipped.
        if (BasePointActivity.pointImages != null) {
            for (item in BasePointActivity.pointImages!!) {
                if (!item.isAddImage) {
                    mPics.add(item)
                }
            }
        }
        adapter = GalleryAdapter(this, mPics)
        adapter.itemClicked = {
            itemClicked(it)
        }
        mRecyclerView.adapter = adapter

        mCardScaleHelper = CardScaleHelper(this, mRecyclerView)
        // Set on the helper before it is attached, so the gallery opens on the tapped photo;
        // without the extra it opens on the first.
        val position = intent.getIntExtra("position", 0)
        mCardScaleHelper.currentItemPos = position
        mCardScaleHelper.attachToRecyclerView(mRecyclerView)
        mCardScaleHelper.itemPositionChanged = { newPosition ->
            changedItem(newPosition)
        }

        // The position listener is not called for the starting card, so the note and map are
        // filled here once.
        changedItem(position)
    }

    /**
     * Toggles the map's top edge between the parent's top, which covers the note field, and 5dp
     * below the note field.
     */
    private fun fullScreen() {
        constraintSet.clone(constraintLayout)
        if (!isFullScreen) {
            constraintSet.connect(
                R.id.activity_point_image_map,
                ConstraintSet.TOP,
                R.id.activity_point_image,
                ConstraintSet.TOP,
                0
            )
            isFullScreen = true
        } else {
            constraintSet.connect(
                R.id.activity_point_image_map,
                ConstraintSet.TOP,
                R.id.activity_point_image_rmk,
                ConstraintSet.BOTTOM,
                SizeUtils.dp2px(5F)
            )
            isFullScreen = false
        }
        constraintSet.applyTo(constraintLayout)
        // Animates the move from the old to the new constraint layout.
        TransitionManager.beginDelayedTransition(constraintLayout)
    }

    /**
     * Shows the note and map location of the photo at the given mPics index.
     */
    private fun changedItem(position: Int) {
        val pointInfoImage = mPics[position]
        // A null note clears the field instead of showing leftover text from the previous photo.
        if (pointInfoImage.rmk == null) {
            rmkEditText.setText(null)
        } else {
            rmkEditText.text =
                Editable.Factory.getInstance().newEditable(pointInfoImage.rmk);
        }

        // Both coordinates must be non-empty; getPoint takes longitude first, then latitude.
        if (!Utils.isEmpty(pointInfoImage.latitude) && !Utils.isEmpty(pointInfoImage.longitude)) {
            val point = MapUtils.getPoint(pointInfoImage.longitude!!, pointInfoImage.latitude!!)
            if (isScale) {
                mapView.setViewpointCenterAsync(point)
            } else {
                mapView.setViewpointCenterAsync(point, 6000.0)
                isScale = true
            }
            // The callout carries the fixed label built in initMapView and marks the photo's spot.
            mapView.callout.location = point
            mapView.callout.show()
        } else {
            // A photo without coordinates hides the callout but leaves the map where it was.
            mapView.callout.dismiss()
        }
    }

    /**
     * Stores the text on the current photo and sends it with the photo id, so listeners in the
     * same app can keep their copy in step.
     */
    fun rmkTextChanged(text: String) {
        val pointInfoImage = mPics[mCardScaleHelper.currentItemPos];

        pointInfoImage.rmk = text;
        val intent = Intent("point_info_image_changed")
        intent.putExtra("id", pointInfoImage.id)
        intent.putExtra("rmk", text)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Runs only after the user confirms; the photo is removed from mPics, announced by id, and its
     * marker disappears when loadMapGraphics redraws.
     */
    fun delete() {
        XPopup.Builder(this)
            .asConfirm("提示", "是否删除当前的照片") {
                val pointInfoImage = mPics[mCardScaleHelper.currentItemPos]
                mPics.remove(pointInfoImage)
                adapter.notifyDataSetChanged()
                val intent = Intent("point_image_del")
                intent.putExtra("id", pointInfoImage.id)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                loadMapGraphics()
                // If the removed photo was the last one, the position steps back one. With 3
                // photos at position 2, removal leaves size 2 and position 1. Removing the only
                // photo gives -1 and closes the screen. Otherwise the note and callout show the
                // photo now at the position.
                if (mCardScaleHelper.currentItemPos == mPics.size) {
                    mCardScaleHelper.currentItemPos = mCardScaleHelper.currentItemPos - 1
                    if (mCardScaleHelper.currentItemPos < 0) {
                        finish()
                    }
                }
                if (mCardScaleHelper.currentItemPos >= 0) changedItem(mCardScaleHelper.currentItemPos)
            }
            .show()
    }

    fun itemClicked(position: Int) {
        // The clicked card's ImageView is the source the viewer animates from; the code expects
        // that card to be laid out.
        val clickView = mRecyclerView.layoutManager!!.findViewByPosition(position)!!.findViewById<ImageView>(R.id.layout_galler_image)
        val imgList = ArrayList<Any?>()
        // Built in mPics order so viewer positions equal gallery positions.
        for (item in mPics) {
            // Non-empty in-memory bytes are shown first, otherwise the image's address.
            if (item.binaryFile != null && item.binaryFile!!.size > 0) {
                imgList.add(item.binaryFile!!)
            } else {
                imgList.add(item.image)
            }
        }
        XPopup.Builder(this)
            .asImageViewer(
                clickView,
                position,
                imgList,
                { popupView: ImageViewerPopupView, shownPosition: Int ->
                    mRecyclerView.scrollToPosition(shownPosition)
                    val srcView = mRecyclerView.layoutManager!!.findViewByPosition(shownPosition)?.findViewById<ImageView>(R.id.layout_galler_image)
                    popupView.updateSrcView(srcView)
                },
                SmartGlideImageLoader()
            )
            .show()
    }

    fun initMapView() {
        mapView = findViewById(R.id.activity_point_image_map)
        toMeLocation = findViewById(R.id.activity_point_image_map_to_me_location)
        northCompass = findViewById(R.id.activity_point_image_map_north_compass)

        mapView.isAttributionTextVisible = false
        mapView.map = MapUtils.getMap()
        locationDisplay = mapView.locationDisplay
        MapViewUtils.setMapType(mapView)
        // RECENTER keeps the map panned to the device location while location display is on.
        locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER

        toMeLocation.setOnClickListener { MapViewUtils.setCurrentLocation(mapView, toMeLocation) }
        // Resets the map to north-up.
        northCompass.setOnClickListener { mapView.setViewpointRotationAsync(0.0) }
        // The compass icon turns opposite to the map, so with the map rotated 30 degrees the icon
        // sits at -30 and still points north.
        mapView.addMapRotationChangedListener { northCompass.rotation = (-mapView.mapRotation).toFloat() }
        findViewById<ImageButton>(R.id.activity_point_image_map_change_map).setOnClickListener {
            MapViewUtils.changeMap(
                mapView,
                this
            )
        }
        mapView.graphicsOverlays.add(graphicsOverlay)
        val callout = mapView.callout
        // A single black line of text serves as the callout content that changedItem positions and
        // shows.
        val textView = TextView(applicationContext)
        textView.setTextColor(Color.BLACK)
        textView.setSingleLine()
        textView.text = "照片位置"
        callout.content = textView
    }

    /**
     * Clearing first means a photo removed from mPics loses its marker on the next call.
     */
    fun loadMapGraphics() {
        graphicsOverlay.graphics.clear()
        for (pointInfoImage in mPics) {
            if (!Utils.isEmpty(pointInfoImage.latitude) && !Utils.isEmpty(pointInfoImage.longitude)) {
                val g = MapUtils.getGraphics(pointInfoImage)
                Log.i(TAG, "载入标点latitude: ${pointInfoImage.latitude} longitude:${pointInfoImage.longitude}$g")
                graphicsOverlay.graphics.add(g)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the delete action, handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.menu_delete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Delete only opens the confirm dialog, then falls through to the superclass call.
            R.id.menu_delete -> delete()
            // The toolbar back arrow enabled in onCreate closes the screen.
            android.R.id.home -> {
                finish();
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen closed for a missing id or type never built its map.
        if (::mapView.isInitialized) mapView.dispose()
        // Logged once the screen is torn down.
        Log.i(TAG, "销毁")
    }
}
