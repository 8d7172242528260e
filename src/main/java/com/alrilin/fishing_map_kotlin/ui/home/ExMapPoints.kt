/*
 * Extension functions on HomeFragment that keep the point markers in its map graphics overlay in
 * step with the server's point list, plus a local shared-preferences cache of that list.
 * reloadPoint fetches the user's points, keeps those with coordinates, and caches each as a JSON
 * string. loadLocalPoints then clears the overlay and rebuilds one marker per cached entry.
 * moveToPoint, showGraphicsCallOut, addPointMarker and delGraphic each act on that shared overlay
 * and the map callout, matching graphics through their "id" attribute. handlePointInfoAddToDict
 * turns a PointInfo into an attribute map.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.view.View
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Graphic
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.blankj.utilcode.util.ToastUtils
import java.util.Date

/**
 * 地图上的点
 */
object ExMapPoints {
    private const val TAG = "ExMapPoints"

    /**
     * 重新加载有效的特征点数据
     */
    fun HomeFragment.reloadPoint() {
        // The lambda receives the response object; markers are rebuilt only on the success path,
        // so a failed call leaves both the cache and the overlay as they were.
        SR()
            .setActivity(mainActivity)
            .getApi(ApiClient.instance.service.myPoints()) { vo ->
                    // An empty list is a valid answer (no points left): the cache is emptied too.
                    if (vo.isSuccess && vo.data != null) {
                        val list = vo.data as List<Map<String, Any>>?
                        if (list != null) {
                            val pointListJsonList = mutableListOf<String>()
                            for (item in list) {
                                // Both coordinates must be non-empty for an item to be cached, so
                                // entries without a position never reach the map.
                                val longitude = item["longitude"] as String
                                val latitude = item["latitude"] as String
                                if (!Utils.isEmpty(longitude) && !Utils.isEmpty(latitude)) {
                                    // Each item is stored as its own JSON string, which is the
                                    // form loadLocalPoints decodes one at a time.
                                    val itemJson = gson.toJson(item)
                                    pointListJsonList.add(itemJson)
                                }
                            }

                            // 缓存点
                            SpHelper.put("g_cache_my_points_key", pointListJsonList)

                            //加载点
                            loadLocalPoints()
                        }
                    } else {
                        // Reached when the call fails or returns null data; only a toast is shown.
                        ToastUtils.showShort("获取地图标记失败")
                    }
                }
    }

    /**
     * 加载本地点
     */
    fun HomeFragment.loadLocalPoints() {
        //地图上显示的"特征点"
        val currPointId = if (ExMapTargetInfo.marker != null && ExMapTargetInfo.homeMapTargetInfoLayout.visibility == View.VISIBLE) {
            // The id of the marker whose info panel is open is read before the overlay is cleared,
            // because clearing drops that Graphic and only the id can be matched against the
            // recreated markers.
            val marker: Graphic? = ExMapTargetInfo.marker
            marker!!.attributes["id"] as String
        } else {
            null
        }

        //删除所有marker
        graphicsOverlay.graphics.clear()
        //获取缓存点
        var pointListJsonList: List<String> = ArrayList()
        // When the cache key is absent the list stays empty, so the overlay ends up with no
        // markers.
        if (SpHelper.find("g_cache_my_points_key")) {
            // The cache holds a list of JSON strings, so the parsed elements are read back as
            // strings and decoded individually below.
            pointListJsonList = JsonUtil.gson.fromJson(SpHelper.sp.getString("g_cache_my_points_key", ""), List::class.java) as List<String>
        }

        //实例化所有点
        for (pointJson in pointListJsonList) {
            val map = gson.fromJson(pointJson, GMap<String, Any>().javaClass)
            if (map["longitude"] != null && map["latitude"] != null) {
                val longitude = map["longitude"] as String
                val latitude = map["latitude"] as String
                val point = MapUtils.getPoint(longitude, latitude)
                //增加点到地图
                val marker = MapUtils.addMapMarker(graphicsOverlay, point, map)
                // addMapMarker may return null; only a marker actually added can take over the
                // open info panel.
                if (marker != null) {
                    // For example, if the panel showed point "7", the new graphic with id "7" is
                    // passed to ExMapTargetInfo so the panel refers to the live marker rather than
                    // the discarded one.
                    if (map["id"] != null && map["id"] as String == currPointId) {//更新地图"特征点"
                        ExMapTargetInfo.loadPointInfoFromServer(this, marker)//更新dialog
                    }
                }
            }
        }
    }

    /**
     * 移动到指定点
     */
    fun HomeFragment.moveToPoint(id: String, closeShareListView: Boolean) {
        // Every graphic with a matching id and non-empty coordinates re-centers the map, so if
        // several match, the last one decides the final view.
        val ms = graphicsOverlay.graphics
        if (ms.size > 0) {
            for (m in ms) {
                val attr = m.attributes
                if (attr != null && attr.size > 0) {
                    val pointId = attr["id"] as String
                    val longitude = attr["longitude"] as String
                    val latitude = attr["latitude"] as String
                    if (!Utils.isEmpty(pointId) && id == pointId && !Utils.isEmpty(longitude) && !Utils.isEmpty(latitude)) {
                        val point = MapUtils.getPoint(longitude, latitude)
                        mapView.setViewpointCenterAsync(point)
                        // With closeShareListView false, showGraphicsCallOut neither hides the
                        // share list nor shows the callout, so only the re-centering takes effect.
                        showGraphicsCallOut(m, closeShareListView)
                    }
                }
            }
        }
    }

    /**
     * 移动到指定点
     */
    fun HomeFragment.moveToPoint(point: Point) {
        // Only re-centers; the callout and the share list are left untouched.
        mapView.setViewpointCenterAsync(point)
    }

    /**
     * PointInfo实体转map
     */
    fun HomeFragment.handlePointInfoAddToDict(pointInfo: PointInfo): Map<String, Any> {
        val dict = GMap<String, Any>()

        // Set on every result; when the type is null or empty, this is the only entry returned.
        dict["isLoaded"] = "1"

        //point type
        val pointType = pointInfo.pointInfoMain.type
        if (pointType != null && !Utils.isEmpty(pointType.type)) {
            // Fishing points get the fish and depth fields and fishing-info points get the weather
            // fields; any other non-empty type gets only the common fields below.
            if (pointType.type == PointType.FISHING_POINT.type) {
                dict["ascription"] = pointInfo.pointInfoMain.ascription ?: ""//鱼点归属
                dict["pointType"] = pointInfo.pointInfoMain.pointType ?: ""
                dict["mainFishType"] = pointInfo.pointInfoMain.mainFishType ?: ""// 鱼点主要鱼种
                dict["handleFishType"] = pointInfo.pointInfoMain.handleFishType ?: ""// 鱼点上套鱼种
                dict["depth"] = pointInfo.pointInfoMain.depth // 水深

            } else if (pointType.type == PointType.FISHING_POINT_INFO.type) {
                dict["weahter"] = pointInfo.pointInfoMain.weahter ?: ""//天气
                dict["windPower"] = pointInfo.pointInfoMain.windPower ?: ""//风力
                dict["windDirection"] = pointInfo.pointInfoMain.windDirection ?: ""//风向
                dict["pressure"] = pointInfo.pointInfoMain.pressure ?: ""//气压
                dict["temperature"] = pointInfo.pointInfoMain.temperature ?: ""//温度

            }

            //common values
            dict["rmk"] = pointInfo.pointInfoMain.rmk ?: ""
            dict["crUID"] = pointInfo.pointInfoMain.crUID ?: ""//creator_user_id
            dict["crUN"] = pointInfo.pointInfoMain.crUN ?: ""//creator_user_name
            // Falls back to the current time when no creation date is present.
            dict["crDate"] = pointInfo.pointInfoMain.crDate ?: Date()//create date
            // Images are stored as a single JSON string under "files", the same key addPointMarker
            // uses.
            dict["files"] = gson.toJson(pointInfo.pointInfoImage)

            dict["id"] = pointInfo.pointInfoMain.id!!
            dict["name"] = pointInfo.pointInfoMain.name ?: ""
            dict["longitude"] = pointInfo.pointInfoMain.longitude ?: ""
            dict["latitude"] = pointInfo.pointInfoMain.latitude ?: ""
            dict["type"] = pointType.type//type
        }

        return dict
    }

    /**
     * 通过id和类型获取点信息并添加点到地图
     */
    fun HomeFragment.addPointMarker(pointId: String?, pointType: PointType?) {
        if (!Utils.isEmpty(pointId) && pointType != null) {
            // The marker is added inside the callback, and only when a PointInfo with both
            // coordinates arrives; otherwise nothing is drawn.
            pointInfoManager.getInfoByID(pointId!!, false, pointType, { pointInfo ->
                if (pointInfo != null && !Utils.isEmpty(pointInfo.pointInfoMain.latitude) && !Utils.isEmpty(pointInfo.pointInfoMain.longitude)) {
                    val longitude = pointInfo.pointInfoMain.longitude!!
                    val latitude = pointInfo.pointInfoMain.latitude!!
                    val point = MapUtils.getPoint(longitude, latitude)
                    // Serializing the main object and parsing it back as a map turns its fields
                    // into graphic attributes.
                    val dict = gson.fromJson(gson.toJson(pointInfo.pointInfoMain), GMap<String, Any>().javaClass)
                    // "files" is set only when images exist, so points without images carry no
                    // such attribute.
                    if (pointInfo.pointInfoImage.size > 0) {
                        dict["files"] = gson.toJson(pointInfo.pointInfoImage)
                    }
                    // The new marker is neither centered on nor given a callout.
                    MapUtils.addMapMarker(graphicsOverlay, point, dict)
                }
            })
        }
    }


    /**
     * 显示点
     */
    fun HomeFragment.showGraphicsCallOut(graphic: Graphic?, closeShareListView: Boolean) {
        // Passing null is the way to close the callout.
        if (graphic != null) {
            if (closeShareListView && shareToMeLayout.visibility == View.VISIBLE) {//隐藏分享列表
                shareToMeLayout.visibility = View.GONE
            }

            if (graphic.attributes != null && !graphic.attributes.isEmpty() && graphic.attributes["longitude"] != null && graphic.attributes["latitude"] != null) {
                val longitude = graphic.attributes["longitude"] as String
                val latitude = graphic.attributes["latitude"] as String
                val point = MapUtils.getPoint(longitude, latitude)
                // The callout text and position are set only when closeShareListView is true.
                if (closeShareListView) {
                    // The safe cast leaves the text null when "name" is missing or is not a
                    // string.
                    callOutContent.text = graphic.attributes["name"] as? String

                    mapView.callout.location = point//图上显示的title

                    mapView.callout.show()
                }
            }
        } else {
            mapView.callout.dismiss()
        }
    }

    /**
     * 删除并清除当前点信息
     */
    fun HomeFragment.delGraphic(id: String?) {
        if (!Utils.isEmpty(id)) {
            val ms = graphicsOverlay.graphics
            if (ms.size == 0) return

            for (m in ms) {
                // The exact class comparison skips instances of Graphic subclasses.
                if (m::class.java == Graphic::class.java) {
                    // Graphics without an "id" are skipped rather than compared.
                    if (m.attributes.isEmpty() || m.attributes["id"] == null) continue
                    val pid = m.attributes["id"] as String
                    if (pid == id) {
                        mapView.callout.dismiss()
                        graphicsOverlay.graphics.remove(m)
                        // Leaving the loop right after the removal stops iteration over the list
                        // just changed and removes at most one graphic per call.
                        break
                    }
                }
            }
        }
    }
}
