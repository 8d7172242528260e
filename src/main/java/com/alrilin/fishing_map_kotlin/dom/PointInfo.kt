/*
 * Pairs a point's main record with its images and turns them into one list row.
 */
package com.alrilin.fishing_map_kotlin.dom

import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.view.ListViewItem

class PointInfo {
    var pointInfoMain: PointInfoMain = PointInfoMain()
    var pointInfoImage:MutableList<PointInfoImage> = ArrayList()

    fun cast2ListViewItem(): ListViewItem {
        // A null name or crDate becomes an empty string, getInfo is called with false, and the row
        // keeps a reference to this PointInfo.
        val item = ListViewItem(
                pointInfoMain.name ?: "",
                if (pointInfoMain.crDate != null) TimeUtils.date2String(pointInfoMain.crDate, "yyyy-MM-dd HH:mm") else "",
                pointInfoMain.getInfo(false), this)
        item.pointImages = pointInfoImage
        return item
    }
}
