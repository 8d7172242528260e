package com.alrilin.fishing_map_kotlin.dom

import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.utils.SpHelper

enum class MeInfoButtonType(val str: String) {

    fishPoint("fishPoint"),
    fishPointInfo("fishPointInfo"),
    mapMarkerPointInfo("mapMarkerPointInfo"),
    pointShareLog("pointShareLog"),
    recodeTrackList("recodeTrackList"),
    recodeTrackShare("recodeTrackShare");


    /**
     * recodeTrackList counts the in-memory track list. Every other type reads the count that
     * setTypeCount stored under str and falls back to 0 when the key is absent. The result is
     * always returned as a string.
     */
    val typeCount: String
        get() {
            return when (this) {
                recodeTrackList -> {
                    G.G_RECODE_TRACK_LIST_HI.size.toString()
                }
                else -> {
                    if (SpHelper.find(str))
                        SpHelper.sp.getString(str, "0")
                    else
                        0
                }
            }.toString()
        }

    companion object {
        private const val TAG = "MeInfoButtonType"
        /**
         * Writes only the entries present in dict, keyed by the raw str. A non-String value throws
         * ClassCastException.
         */
        fun setTypeCount(dict: Map<String, Any>) {
            MeInfoButtonType.values().forEach {
                if (dict[it.str] != null) {
                    SpHelper.put(it.str, dict[it.str] as String)
                }
            }
        }
    }

}
