/*
 * Lists fishing points through BasePointListActivity: after setting its layout it sets type to
 * PointType.FISHING_POINT, then calls initView.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle

import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointType

class FishingPointListActivity : BasePointListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fishing_point_list)
        type = PointType.FISHING_POINT
        initView()
    }
}
