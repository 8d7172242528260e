/*
 * Describes one point shared from a creator to a recipient, with an optional expiry. Every field
 * is a read-only val that defaults to null. `getInfo` joins the type label from `getTypeName`, the
 * creation time, the remark and either the time remaining or an expired mark.
 */
package com.alrilin.fishing_map_kotlin.dom

import com.alrilin.fishing_map_kotlin.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date

class PointShare {
    val id:String? = null
    val pointID: String? = null
    val pointName: String? = null
    val rmk: String? = null
    val type: String? = null

    val isRead: String? = null

    val crDate: Date? = null
    val crUID: String? = null
    val crUN: String? = null

    val toUID: String? = null
    val toUN: String? = null
    val toMobilePhone: String? = null

    val endDate: Date? = null

    val shareType: String? = null

    fun getInfo(withType: Boolean): String {
        var str=""
        if(withType){
            str += getTypeName()
        }

        if (crDate != null) {
            // The format uses the device's default time zone, and a new formatter is made on each
            // call.
            val sdf =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            str += "  " + sdf.format(crDate)
        }
        if (!Utils.isEmpty(rmk)) {
            str += "  " + rmk
        }
        if (endDate != null) {
            // The remaining time from `Utils.getDatePoor` is shown only while endDate is strictly
            // later than now. An endDate equal to now counts as expired.
            if (endDate.compareTo(Date()) > 0) {
                str += "  (剩余" + Utils.getDatePoor(endDate, Date()) + ")"
            } else {
                str += "（已过期）"
            }
        }
        return str
    }

    fun getTypeName(): String {
        // Matches the stored code against the `PointType` codes. IMAGE_TEMP, null and unknown
        // codes all give an empty label.
        return when (type) {
            PointType.FISHING_POINT.type -> {
                "钓点"
            }
            PointType.FISHING_POINT_INFO.type -> {
                "钓获记录"
            }
            PointType.MAP_MARKER.type -> {
                "标记"
            }
            PointType.MARKER.type -> {
                "标记点"
            }
            else -> {
                ""
            }
        }
    }

}
