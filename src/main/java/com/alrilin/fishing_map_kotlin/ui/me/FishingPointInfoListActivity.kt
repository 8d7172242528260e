/*
 * Lists fishing point info entries by reusing BasePointListActivity: it sets its own layout, then
 * sets type to PointType.FISHING_POINT_INFO before calling initView.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.os.Bundle

import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointType

class FishingPointInfoListActivity : BasePointListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fishing_point_info_list)
        type = PointType.FISHING_POINT_INFO
        initView()
    }
}
