/*
 * Lists the kinds of point, each with the string code used to store it. `getNameStr` gives the
 * Chinese label for a kind, and `fromStr` turns a stored code back into its kind.
 */
package com.alrilin.fishing_map_kotlin.dom

enum class PointType(val type: String) {
    FISHING_POINT("fishingPoint"),
    FISHING_POINT_INFO("fishingPointInfo"),
    MARKER("marker"),
    MAP_MARKER("mapMarker"),
    IMAGE_TEMP("imageTemp");

    fun getNameStr(): String {
        // MARKER has an empty label here, while `PointShare.getTypeName` shows 标记点 for it.
        return if (this == FISHING_POINT) {
            "钓点"
        } else if (this == FISHING_POINT_INFO) {
            "钓获信息"
        } else if (this == MARKER) {
            ""
        } else if (this == MAP_MARKER) {
            "地图标记"
        } else if (this == IMAGE_TEMP) {
            "查看照片"
        }else {
            ""
        }
    }

    companion object {
        /**
         * Any unrecognised code maps to MAP_MARKER instead of failing. Only the five known codes
         * round-trip.
         */
        fun fromStr(str: String) : PointType {
            return if (str == FISHING_POINT.type) {
                FISHING_POINT
            } else if (str == FISHING_POINT_INFO.type) {
                FISHING_POINT_INFO
            } else if (str == MARKER.type) {
                MARKER
            } else if (str == MAP_MARKER.type) {
                MAP_MARKER
            } else if (str == IMAGE_TEMP.type) {
                IMAGE_TEMP
            }else{
                MAP_MARKER
            }
        }
    }
}
