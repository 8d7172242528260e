/*
 * Shows one location, passed as latitude and longitude string extras, as a graphic on an ArcGIS
 * map centered at scale 6000. If either extra is missing, the screen closes at once. Otherwise it
 * sets up the map, its type and a locate-me button, then adds the point to an overlay. The up
 * button closes the screen, and onDestroy disposes of the map.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.map.MapViewUtils
import com.alrilin.fishing_map_kotlin.utils.Utils
import java.util.HashMap

class ShowPointInMapActivity : AppCompatActivity() {
   companion object {
      private const val TAG ="ShowPointInMapActivity"
   }

    lateinit var mapView: MapView
    lateinit var toMeLocation: ImageButton
    lateinit var latitude: String
    lateinit var longitude: String
    private val graphicsOverlay = GraphicsOverlay()

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_show_point_in_map)
      var t: String? = intent.getStringExtra("latitude")
      // finish() does not end onCreate, so the return is needed to stop the map from being set up
      // without coordinates.
      if(Utils.isEmpty(t)) {
         finish()
         return
      }
      latitude = t!!;
       t = intent.getStringExtra("longitude")
       if(Utils.isEmpty(t)) {
           finish()
           return
       }
       longitude = t!!;

      val ab = supportActionBar
       if (ab != null) {
           ab.setDisplayHomeAsUpEnabled(true)
       }
       if (ab != null) {
           ab.setHomeButtonEnabled(true)
       }

       //Build control
        mapView = findViewById(R.id.activity_show_point_in_map_map)
       toMeLocation = findViewById(R.id.activity_show_point_in_map_map_location)
       mapView.isAttributionTextVisible = false
       mapView.map = MapUtils.getMap()
       MapViewUtils.setMapType(mapView)
       toMeLocation.setOnClickListener { MapViewUtils.setCurrentLocation(mapView, toMeLocation) }

       //初始化位置标记
      mapView.graphicsOverlays.add(graphicsOverlay)
      val callout = mapView.callout
      val mcv = TextView(applicationContext)
      mcv.setTextColor(Color.BLACK)
      mcv.setSingleLine()
      mcv.text = "位置"
      callout.content = mcv
      val point: Point = MapUtils.getPoint(longitude, latitude)
      val graphic: Graphic = MapUtils.getGraphics(point,  HashMap());
       Log.i(TAG, "载入标点latitude: $latitude longitude:$longitude");
      graphicsOverlay.graphics.add(graphic)
      // The second argument is the map scale, so the view zooms to about 1:6000 around the point.
      mapView.setViewpointCenterAsync(point, 6000.0)
   }


   override fun onOptionsItemSelected(item: MenuItem): Boolean {
      // The action-bar home button, enabled above, simply closes this screen instead of navigating
      // to a parent.
      if (item.itemId == android.R.id.home) {
         finish()
         return true
      }
      return super.onOptionsItemSelected(item)
   }


   override fun onDestroy() {
      super.onDestroy()
      // This releases the MapView's resources when the activity is destroyed; the view must not be
      // used after this.
      mapView.dispose()
      Log.i(TAG, "销毁")
   }
}
