/*
 * Gathers the app's map helpers as companion functions, so no instance is needed. Map builders
 * return an ArcGISMap with zoom limits and tile layers. Marker helpers turn a point plus an
 * attribute map, or a PointInfoImage, into a Graphic. Coordinates go through the shared WGS84
 * reference ref: getPoint builds points in it, getWG84Point projects into it, and getDistance and
 * navi project before computing. The other helpers compute spherical distance and area in meters,
 * format distances with units, hand a destination to an installed navigation app, and turn
 * comma-separated fraction lists into decimal values.
 */
package com.alrilin.fishing_map_kotlin.map

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.AppUtils
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.ArcGISMap
import com.esri.arcgisruntime.mapping.view.Callout
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class MapUtils {
    companion object {

        /**
         * Shared Gson taken from JsonUtil, used here to move PointInfoImage data to and from JSON.
         */
        val gson: Gson = JsonUtil.gson
        /**
         * WGS84 reference that every getPoint overload attaches and getWG84Point projects into, so
         * x is longitude and y is latitude in degrees.
         */
        val ref: SpatialReference = SpatialReferences.getWgs84()
        //转换为WGS84坐标
        fun getWG84Point(point: Point): Point {
           // When GeometryEngine.project returns null, the input point comes back unchanged, in
           // whatever spatial reference it already had.
           return (GeometryEngine.project(point, ref) ?: point) as Point
        }

        //获取地图实例
        fun getMap(): ArcGISMap {
            // Both map builders set the same zoom bounds: minScale is the farthest-out scale
            // allowed and maxScale of 1000 the closest-in.
            val map = ArcGISMap()
            map.minScale = 36978595.474472
            map.maxScale = 1000.0
            // The image layer is added before the vector annotation layer, so the annotations draw
            // on top of the imagery.
            map.operationalLayers.add(TianDiTuLayer(TianDiTuLayerInfo(TianDiTuLayerType.TDT_IMAGE)))//天地图影像
            map.operationalLayers.add(TianDiTuLayer(TianDiTuLayerInfo(TianDiTuLayerType.TDT_VECTOR)))//天地图矢量标注
            return map
        }

        //获取谷歌地图实例
        fun getGMap(layer: String): ArcGISMap {
            val map = ArcGISMap()
            map.minScale = 36978595.474472
            map.maxScale = 1000.0
            // Only the exact string "y" returns right after the GmapLayer, leaving out the
            // TianDiTu vector annotations. Any other value falls through and gets that annotation
            // layer added on top.
            when (layer) {
                "y" -> {
                    val gMapLayer = GmapLayer(GMapLayerInfo(), layer)
                    map.operationalLayers.add(gMapLayer) //谷歌影像地图
                    return map
                }
                else -> {
                    val gMapLayer = GmapLayer(GMapLayerInfo(), layer)
                    map.operationalLayers.add(gMapLayer) //谷歌地图
                }
            }
            map.operationalLayers.add(TianDiTuLayer(TianDiTuLayerInfo(TianDiTuLayerType.TDT_VECTOR))) //天地图矢量标注
            return map
        }

        //获取地图标注图形
        fun getGraphics(point: Point, attrs: Map<String, Any>?): Graphic {
            // Builds a red cross of size 12 with a solid blue outline of width 1, carrying the
            // given attributes.
            val symbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CROSS, Color.RED, 12f)
            symbol.outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 1f)
            return Graphic(point, attrs, symbol)
        }

        //经纬度点转图层图形
        fun addMapMarker(
            graphicsOverlay: GraphicsOverlay,
            point: Point,
            dict: Map<String, Any>?
        ): Graphic? {
            // A marker needs a non-empty attribute map with a "type" entry. Otherwise null is
            // returned and nothing is added to the overlay.
            if (dict == null || dict.isEmpty() || dict["type"] == null) {
                return null
            }
            var symbol: PictureMarkerSymbol?
            val type = dict["type"]
            // The type value picks the drawable, and an unknown type returns null. For the first
            // three types, the mere presence of a "share" key, whatever its value, swaps in the
            // share variant of the icon.
            when (type) {
                PointType.MAP_MARKER.type -> {
                    symbol = if(dict["share"] != null){
                        // createAsync(...).get() blocks the calling thread until the symbol is
                        // built, so it is ready before the Graphic is made.
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.map_marker_share) as BitmapDrawable).get()
                    }
                    else{
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.map_marker) as BitmapDrawable).get()
                    }
                }
                PointType.FISHING_POINT.type -> {
                    symbol = if(dict["share"] != null){
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.fish_point_share) as BitmapDrawable).get()
                    }
                    else{
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.fish_point) as BitmapDrawable).get()
                    }
                }
                PointType.FISHING_POINT_INFO.type -> {
                    symbol = if(dict["share"] != null){
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.fish_point_info_share) as BitmapDrawable).get()
                    }
                    else{
                        PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.fish_point_info) as BitmapDrawable).get()
                    }
                }
                PointType.IMAGE_TEMP.type -> {
                    // The plain marker icon is the fallback, kept when the point info carries no
                    // thumbnail bytes.
                    symbol = PictureMarkerSymbol.createAsync(ContextCompat.getDrawable(GApplication.instance, R.drawable.map_marker) as BitmapDrawable).get()
                    // The "marketAttributeKey" entry must hold a PointInfoImage as a JSON string;
                    // a missing or non-string entry makes this cast throw.
                    val key = dict["marketAttributeKey"] as String
                    val pointInfo: PointInfoImage = gson.fromJson(key, PointInfoImage::class.java)
                    if (pointInfo.binaryThumbFile != null && pointInfo.binaryThumbFile!!.isNotEmpty()) {
                        // Decodes the whole thumbnail byte array into a bitmap, which replaces the
                        // fallback icon.
                        val bitmap = BitmapFactory.decodeByteArray(pointInfo.binaryThumbFile,0, pointInfo.binaryThumbFile!!.size)
                        symbol = PictureMarkerSymbol.createAsync(BitmapDrawable(GApplication.instance.resources,bitmap)).get()
                    }
                }
                else -> {
                    return null
                }
            }
            if (symbol == null) {
                return null
            }

            // Every symbol, thumbnails included, is drawn at 30 by 30 with a y offset of 11, so
            // thumbnails of any pixel size show at the same marker size.
            symbol.offsetY = 11f
            symbol.height = 30f
            symbol.width = 30f
            // The whole attribute map, including type and share, is stored on the Graphic. The
            // graphic is added to the overlay and returned so the caller keeps a handle to it.
            val graphic = Graphic(point, dict, symbol)
            graphicsOverlay.graphics.add(graphic)
            return graphic
        }

        //标注拍照位置图层
        fun getGraphics(pointImage: PointInfoImage): Graphic? {
            // Without both coordinates there is no graphic.
            val point = getPoint(pointImage) ?: return null
            // Serialising to JSON and back turns the object's fields into a key-value map for the
            // graphic's attributes.
            val attrs: GMap<String, Any> = gson.fromJson(gson.toJson(pointImage), GMap::class.java) as GMap<String, Any>
            return getGraphics(point, attrs)
        }

        //显示标注拍照位置气泡
        fun showCallout(
            activity: Activity,
            callout: Callout,
            pointInfoImage: PointInfoImage
        ) {
            // Without both coordinates there is no place for the callout, so nothing is shown.
            val point = getPoint(pointInfoImage) ?: return
            val tv = TextView(activity)
            tv.setTextColor(Color.BLACK)
            tv.setSingleLine()
            // The label is the name, or a fixed fallback text when the name is empty, followed by
            // a colon and the remark if one exists. For name "A" and remark "B" it reads "A:B".
            // setSingleLine keeps the callout to one line.
            var showTxt = if(!Utils.isEmpty(pointInfoImage.name)) pointInfoImage.name!! else "照片位置"
            showTxt = if(!Utils.isEmpty(pointInfoImage.rmk)) showTxt + ":"+pointInfoImage.rmk else showTxt
            tv.text = showTxt
            callout.show(tv, point)
        }
        //获取计算拍照位置
        fun getPoint(pointInfoImage: PointInfoImage): Point? {
            val longitude = pointInfoImage.longitude
            val latitude = pointInfoImage.latitude
            // Either coordinate being empty gives null, which showCallout and getGraphics treat as
            // nothing to draw.
            if (Utils.isEmpty(longitude) || Utils.isEmpty(latitude)){
                return null
            }
            return getPoint(longitude!!, latitude!!)
        }

        fun getPoint(longitude: String, latitude: String): Point {
            return Point(longitude.toDouble(), latitude.toDouble(), ref)
        }

        fun getPoint(longitude: Double, latitude: Double): Point {
            return Point(longitude, latitude, ref)
        }

        //获取两点间距离
        fun getDistance(point1: Point, point2: Point): Double {
            // Both points are projected to WGS84 first, so y and x can be passed on as latitude
            // and longitude in degrees.
            val wg84Point1 = getWG84Point(point1)
            val wg84Point2 = getWG84Point(point2)
            return getDistance(wg84Point1.y, wg84Point1.x, wg84Point2.y, wg84Point2.x)
        }

        //获取两点间距离
        fun getDistance(lat1: String, lng1: String, lat2: String, lng2: String): Double {
            // Any empty coordinate string yields 0.0 instead of a distance.
            return if(Utils.isEmpty(lat1)||Utils.isEmpty(lng1)||Utils.isEmpty(lat2)||Utils.isEmpty(lng2)){
               0.0
            } else {
                getDistance(lat1.toDouble(),lng1.toDouble(),lat2.toDouble(),lng2.toDouble())
            }
        }

        //获取两点间距离
        fun getDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Haversine formula on a sphere of radius EARTH_RADIUS, so the result is in meters.
            // Example: two points on one meridian one degree apart give a = π/180;
            // 2·asin(sin(π/360)) = π/180, times 6378137 ≈ 111319 meters.
            val radLat1 = radian(lat1)
            val radLat2 = radian(lat2)
            val radLng1 = radian(lng1)
            val radLng2 = radian(lng2)
            val a = radLat1 - radLat2
            val b = radLng1 - radLng2
            return 2 * asin(
                sqrt(
                    sin(a / 2).pow(2) + cos(radLat1) * cos(radLat2) *
                            sin(b / 2).pow(2)
                )
            ) * EARTH_RADIUS
        }

        private fun radian(deg: Double): Double {
            return deg * PI / 180.0
        }

        private fun angle(rad: Double): Double {
            return rad * 180 / PI
        }

        /**
         * PI_R is the degree-to-radian factor that calcArea multiplies by, the same factor radian
         * applies.
         */
        val PI = Math.PI //圆周率
        val EARTH_RADIUS = 6378137.0 //地球半径
        val PI_R = PI / 180


        //计算图形面积
        fun calcArea(longitudes: List<Double>, latitudes: List<Double>): Double {
            var latitude1: Double
            var longitude1: Double
            var latitude2: Double
            var longitude2: Double
            var latitude3: Double
            var longitude3: Double
            // Fewer than three vertices enclose no area. The latitudes list is indexed with
            // positions from longitudes, so it must be at least as long.
            if (longitudes.size <= 2) return 0.0
            var totalArea = 0.0 //初始化总面积
            var upA = 0.0
            var upN = 0.0
            var downA = 0.0
            var downN = 0.0
            val size = longitudes.size
            // Each vertex is paired with its previous and next neighbour, wrapping at both ends,
            // so the polygon is treated as closed without repeating the first point.
            for (i in longitudes.indices) { //求解每个点的角度
                //1.第一个点
                if (i == 0) {
                    longitude1 = longitudes[longitudes.size - 1] * PI_R
                    latitude1 = latitudes[longitudes.size - 1] * PI_R
                    longitude2 = longitudes[i] * PI_R
                    latitude2 = latitudes[i] * PI_R
                    longitude3 = longitudes[i + 1] * PI_R
                    latitude3 = latitudes[i + 1] * PI_R
                } else if (i == size - 1) { //2.最后一个点
                    longitude1 = longitudes[i - 1] * PI_R
                    latitude1 = latitudes[i - 1] * PI_R
                    longitude2 = longitudes[i] * PI_R
                    latitude2 = latitudes[i] * PI_R
                    longitude3 = longitudes[0] * PI_R
                    latitude3 = latitudes[0] * PI_R
                } else { //3.其他点
                    longitude1 = longitudes[i - 1] * PI_R
                    latitude1 = latitudes[i - 1] * PI_R
                    longitude2 = longitudes[i] * PI_R
                    latitude2 = latitudes[i] * PI_R
                    longitude3 = longitudes[i + 1] * PI_R
                    latitude3 = latitudes[i + 1] * PI_R
                }
                val A = cos(latitude2) * cos(longitude2)
                val B = cos(latitude2) * sin(longitude2)
                val C = sin(latitude2)
                val D = cos(latitude1) * cos(longitude1)
                val E = cos(latitude1) * sin(longitude1)
                val F = sin(latitude1)
                val G = cos(latitude3) * cos(longitude3)
                val H = cos(latitude3) * sin(longitude3)
                val I = sin(latitude3)
                // k1 and k2 scale the neighbour vectors onto the plane tangent to the sphere at
                // the current vertex. Subtracting A,B,C then leaves J and K as tangent vectors
                // toward each neighbour: their dot product with A,B,C is |A|² − |A|² = 0.
                val k1 = (A * A + B * B + C * C) / (A * D + B * E + C * F)
                val k2 = (A * A + B * B + C * C) / (A * G + B * H + C * I)
                val JD = D * k1 - A
                val JE = E * k1 - B
                val JF = F * k1 - C
                val KG = G * k2 - A
                val KH = H * k2 - B
                val KI = I * k2 - C
                val JKzhi = JD * KG + JE * KH + JF * KI
                val mo = sqrt(JD * JD + JE * JE + JF * JF) * sqrt(KG * KG + KH * KH + KI * KI)
                // gamma is the angle between J and K, which is the vertex angle, between 0 and π.
                val gamma = acos(JKzhi / mo)
                // 判断该点的角位于平面哪一侧
                val result: Double = if (A != 0.0) {
                    (KH * JF - KI * JE) / A
                } else if (B != 0.0) {
                    (0 - (JF * KG - KI * JD)) / B
                } else {
                    (KG * JE - KH * JD) / C
                }
                // J×K is parallel to the vertex vector, so dividing one of its components by the
                // matching nonzero component of A,B,C gives a signed multiple. The branches take
                // the first nonzero component to avoid dividing by zero. The sign of result tells
                // which way the outline turns at this vertex.
                if (result > 0) {
                    upA += gamma
                    upN++
                } else {
                    downA += gamma
                    downN++
                }
            }
            // Vertices are grouped by turn sign. The group with the larger angle sum counts as
            // interior angles, and the other group's angles are replaced by 2π − gamma. The total
            // therefore comes out the same whichever direction the vertices run.
            totalArea = if (upA > downA) {
                upA + (2 * PI * downN - downA)
            } else {
                2 * PI * upN - upA + downA
            }
            // Subtracting (n − 2)π from the angle sum and multiplying by R² gives square meters.
            // Example: a triangle whose angles sum to π + 0.001 gives 0.001 × 6378137² ≈ 4.07 ×
            // 10¹⁰ m².
            totalArea = totalArea - (size - 2) * PI // s1+ s2 =  (n-2) * 180°,   圆半球的弧度制；
            totalArea = totalArea * EARTH_RADIUS * EARTH_RADIUS // 任意多边形面积；
            return totalArea
        }

        //保留小数位数
        fun format(value: Double, digits: Int): String {
            // String.format uses the default locale, so the decimal separator can differ by
            // device. format(3.14159, 2) gives "3.14" where the separator is a dot.
            return String.format("%." + digits + "f", value)
        }

        //根据距离返回带单位的距离字符串
        fun getDistanceStr(distance: Double): String {
            var distanceStr = ""
            // Above 10 km the value shows with one decimal, above 1 km with two, otherwise as
            // whole meters. For example, 12345 gives "12.3公里", 1500 gives "1.50公里", and exactly
            // 1000 gives "1000米".
            distanceStr = if (distance > 10000) {
                format(distance / 1000, 1) + "公里"
            } else if (distance > 1000) {
                format(distance / 1000, 2) + "公里"
            } else {
                format(distance, 0) + "米"
            }
            return distanceStr
        }

        //开始导航
        fun navi(activity: Activity, point: Point, targetName: String?) {
            // The point is projected to WGS84 once, before the choice, and each branch converts it
            // to the coordinate system its app expects.
            val wg84Point = getWG84Point(point)
            val name = targetName ?: "地图选中位置"
            XPopup.Builder(activity).asBottomList(
                "请选择导航类型",
                arrayOf("百度", "高德")
            ) { pos: Int, _: String ->
                if (pos == 0) {
                    // For the first entry, a missing package shows a message and starts nothing.
                    // Otherwise the converted pair goes in with index 1 as latitude and index 0 as
                    // longitude, and driving mode is requested.
                    if (!AppUtils.isAppInstalled("com.baidu.BaiduMap")) {
                        Msg.show(activity, "百度地图未安装")
                        return@asBottomList
                    }
                    val coord: DoubleArray = CoordinateUtils.wgs84ToBd09(wg84Point.x, wg84Point.y)
                    val uri =
                        Uri.parse("baidumap://map/direction?destination=latlng:" + coord[1] + "," + coord[0] + "|name:$name&mode=driving")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                } else if (pos == 1) {
                    // The second entry runs the same install check, then places the converted pair
                    // as dlat from index 1 and dlon from index 0.
                    if (!AppUtils.isAppInstalled("com.autonavi.minimap")) {
                        Msg.show(activity, "高德地图未安装")
                        return@asBottomList
                    }
                    val coord: DoubleArray = CoordinateUtils.wgs84ToGcj02(wg84Point.x, wg84Point.y)
                    val uri =
                        Uri.parse("amapuri://route/plan/?dlat=" + coord[1] + "&dlon=" + coord[0] + "&dname=" + name + "&dev=0&t=0")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                }
            }.show()
        }

        fun score2dimensionality(string: String?): String? {
            if (string == null) {
                // A null input gives the string "0.0".
                return 0.0.toString()
            }
            // The input is a comma-separated list of fractions, and the i-th fraction is divided
            // by 60 to the power i. For example, "30/1,15/1,36/1" gives 30 + 15/60 + 36/3600,
            // about 30.26. Each part needs a slash, or str[1] is out of range.
            val num: Array<String> = string.split(",".toRegex()).toTypedArray()
            var dimensionality = 0.0
            for (i in num.indices) {
                val str: Array<String> = num[i].split("/".toRegex()).toTypedArray()
                dimensionality =
                    dimensionality + str[0].toDouble() / str[1].toDouble() / 60.0.pow(i.toDouble())
            }
            return dimensionality.toString()
        }


    }
}
