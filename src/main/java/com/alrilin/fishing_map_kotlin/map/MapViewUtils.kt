/*
 * Chooses and switches the basemap of an ArcGIS MapView between the TDT map from MapUtils.getMap
 * and two GMap variants from MapUtils.getGMap. The choice is kept under MAP_TYPE_KEY in SpHelper.
 * setMapType applies the stored choice to a view. changeMap shows a bottom list and sends a pick
 * either straight to handleChangedMap or through handleChangedToGMap, which checks the stored
 * availability flags first; handleChangedMap then writes the new type and swaps the map.
 * setCurrentLocation separately cycles the location display's auto-pan mode from a button.
 */
package com.alrilin.fishing_map_kotlin.map

import android.content.Context
import android.content.Intent
import android.widget.ImageButton
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.ui.me.AttritionBuyTableActivity
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnSelectListener

class MapViewUtils {

    companion object {
        private val TAG = "MapViewUtils"
        val MAP_TYPE_KEY = "map_type_key"

        fun setMapType(mapView: MapView, ): String {
            // Typed as Any so the when below can test its runtime type; a missing key reads as
            // empty, and the next check turns empty into GMAP. Nothing is written back here.
            var mapType: Any = if (!SpHelper.find(MAP_TYPE_KEY)) "" else SpHelper.sp.getString(MAP_TYPE_KEY, "")!!
            if (Utils.isEmpty(mapType as String)) {
                mapType = MapType.GMAP.type
            }
            if (mapType == MapType.TDT.type) {
                mapView.map = MapUtils.getMap()
            } else {
                // A missing "g_map_exists" flag counts as unavailable, as in handleChangedToGMap.
                val exists = if (!SpHelper.find("g_map_exists")) false else SpHelper.sp.getBoolean(
                    "g_map_exists",
                    true
                )
                // Any non-TDT type that is not exactly GMAP, including an unknown stored one, gets
                // layer "y"; GMAP gets "s".
                if (exists) {
                    if (mapType == MapType.GMAP.type) {
                        mapView.map = MapUtils.getGMap("s")
                    } else {
                        mapView.map = MapUtils.getGMap("y")
                    }
                } else {
                    // When GMap is unavailable the view falls back to TDT, and this fallback is
                    // not written to SpHelper.
                    mapView.map = MapUtils.getMap()
                    mapType = MapType.TDT.type
                }
            }
            // mapType is always a String at this point, so only the String branch can run. When
            // the key is stored, its value is read again and returned, replacing a TDT fallback
            // chosen above. Only when no key is stored does the return value show that fallback.
            if (SpHelper.find(MAP_TYPE_KEY)) {
                mapType = when (mapType) {
                    is Int -> SpHelper.sp.getInt(MAP_TYPE_KEY, mapType)
                    is Long -> SpHelper.sp.getLong(
                        MAP_TYPE_KEY,
                        mapType
                    )
                    is Float -> SpHelper.sp.getFloat(
                        MAP_TYPE_KEY,
                        mapType
                    )
                    is Boolean -> SpHelper.sp.getBoolean(
                        MAP_TYPE_KEY,
                        mapType
                    )
                    is String -> SpHelper.sp.getString(MAP_TYPE_KEY, mapType)!!
                    else -> JsonUtil.gson.fromJson(SpHelper.sp.getString(MAP_TYPE_KEY, ""), String::class.java)
                }
            }
            return mapType as String
        }

        /**
         * 设置地图位置到我的位置
         *
         * @param mapView          地图
         * @param toMeLocation     图标
         * */
        fun setCurrentLocation(mapView: MapView, toMeLocation: ImageButton) {
            // Each tap moves one step: OFF or COMPASS_NAVIGATION to RECENTER, RECENTER to
            // NAVIGATION, NAVIGATION to COMPASS_NAVIGATION. The icon is set to match the new mode.
            when (mapView.locationDisplay.autoPanMode) {
                LocationDisplay.AutoPanMode.OFF, LocationDisplay.AutoPanMode.COMPASS_NAVIGATION -> {
                    toMeLocation.setImageResource(R.drawable.map_to_me_location)
                    mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER
                }
                LocationDisplay.AutoPanMode.RECENTER -> {
                    toMeLocation.setImageResource(R.drawable.map_location_display_navigation)
                    mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.NAVIGATION
                }
                LocationDisplay.AutoPanMode.NAVIGATION -> {
                    toMeLocation.setImageResource(R.drawable.map_location_display_heading)
                    mapView.locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.COMPASS_NAVIGATION
                }
                else -> {}
            }
        }

        /**
         * 更换底图
         * */
        fun changeMap(mapView: MapView, activity: Context) {
            // A missing key reads as empty. Empty matches no type, so i stays -1.
            val mapType = if (!SpHelper.find(MAP_TYPE_KEY)) "" else SpHelper.sp.getString(MAP_TYPE_KEY, "")!!
            var tdtTitle = "天地图"
            var gmapTitle = "GMap"
            var gmapMarkeTitle = "GMap标注存在偏移"
            //index
            var i = -1
            // The index must match the order of titles in the list and the positions handled in
            // the callback. An absent or unknown type marks no title current, so every choice
            // applies.
            if (mapType == MapType.TDT.type) {
                tdtTitle += "(当前)"
                i = 0
            } else if (mapType == MapType.GMAP.type) {
                gmapTitle += "(当前)"
                i = 1
            } else if (mapType == MapType.GMAP_MARKE.type) {
                gmapMarkeTitle += "(当前)"
                i = 2
            }
            val currentPosition = i
            // Picking the entry that is already current does nothing. TDT switches directly, while
            // both GMap entries go through the availability check with layer "s" or "y", the same
            // layer codes setMapType uses.
            val chooseCallback = OnSelectListener { position: Int, text: String? ->
                if (position != currentPosition) {
                    when (position) {
                        0 -> {
                            handleChangedMap("", MapType.TDT.type, mapView)
                        }
                        1 -> handleChangedToGMap("s", MapType.GMAP.type, mapView, activity)
                        2 -> handleChangedToGMap("y", MapType.GMAP_MARKE.type, mapView, activity)
                    }
                }

            }
            val arrays = arrayOf(tdtTitle, gmapTitle, gmapMarkeTitle)
            // For example, with GMAP stored, the list shows "GMap(当前)" and i is 1. Tapping
            // position 2 switches to GMAP_MARKE with layer "y", and tapping 1 does nothing.
            XPopup.Builder(activity).asBottomList("请选择要变更的地图", arrays, chooseCallback)
                .show()
        }

        /***
         * 变更到gmap,要考虑一下是否可以使用
         */
        fun handleChangedToGMap(layer: String, mapType: String, mapView: MapView, activity: Context) {
            // Availability comes only from stored flags. A missing flag counts as unavailable.
            val mapExistsBoolean = if (!SpHelper.find("g_map_exists")) false else SpHelper.sp.getBoolean(
                "g_map_exists",
                false
            )
            val mapExistsMsg =
                if (!SpHelper.find("g_map_exists_msg")) "gmap地图不可用" else SpHelper.sp.getString(
                    "g_map_exists_msg",
                    "gmap地图不可用"
                )!!
            if (mapExistsBoolean) {
                // Only this branch changes the map and the stored type; the other branches leave
                // both as they were.
                handleChangedMap(layer, mapType, mapView)
            } else {
                // A forbid message that Utils.isEmpty does not report as empty wins, and it is
                // shown as a plain message with no way onward. Otherwise a confirm dialog shows
                // the stored reason, or the default text, and opens AttritionBuyTableActivity on
                // confirm.
                val gmapAuthForbidMsg =  if (!SpHelper.find("g_gmap_auth_vip_forbid_msg")) "" else SpHelper.sp.getString(
                    "g_gmap_auth_vip_forbid_msg",
                    ""
                )!!
                if (!Utils.isEmpty(gmapAuthForbidMsg)) {
                    Msg.show(activity, gmapAuthForbidMsg)
                } else {
                    var showMsg = "gmap地图不可用"
                    if (!Utils.isEmpty(mapExistsMsg)) {
                        showMsg = mapExistsMsg
                    }
                    XPopup.Builder(activity).asConfirm("提示", showMsg) {
                        activity.startActivity(Intent(activity, AttritionBuyTableActivity::class.java))
                    }.show()
                }

            }
        }

        /**
         * 处理地图变更
         */
        fun handleChangedMap(layer: String, mapType: String, mapView: MapView) {
            var map: ArcGISMap? = null
            if (mapType == MapType.TDT.type) {
                map = MapUtils.getMap() // 天地图
            } else {
                map = MapUtils.getGMap(layer)
            }
            // changeMap and setMapType read this key to learn the current type.
            SpHelper.put(MAP_TYPE_KEY, mapType)
            // Carrying over the currently visible extent makes the new basemap open over the same
            // area instead of its own default view. It is set before the map is assigned, so it is
            // in place when the view takes the map.
            map.setInitialViewpoint(mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY))
            mapView.map = map
        }

    }
}
