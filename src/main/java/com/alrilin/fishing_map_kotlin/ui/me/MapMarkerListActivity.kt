/*
 * Lists map markers through BasePointListActivity: after setting its layout it sets type to
 * PointType.MAP_MARKER, then calls initView.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle

import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointType

class MapMarkerListActivity : BasePointListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_marker_list)
        type = PointType.MAP_MARKER
        initView()
    }
}
