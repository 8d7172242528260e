/*
 * Marker point screen that sets the type to MAP_MARKER and reuses the base view setup and data
 * binding unchanged. Every point passes the upload check, since uploadCheck always returns true.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.os.Bundle
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType

class MapMarkerActivity : BasePointActivity() {

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_map_marker)
      type = PointType.MAP_MARKER
      initView()
      reload()
   }
   override fun setData() {
      super.setData()
   }

   override fun getData(): PointInfo {
      return super.getData()
   }

   override fun uploadCheck(pi: PointInfo): Boolean {
      return true
   }
}
