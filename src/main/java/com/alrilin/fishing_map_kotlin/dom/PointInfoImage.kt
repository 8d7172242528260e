/*
 * Holds one image of a point with its storage location, coordinates, weather readings and address.
 * When storeGroup and storeAddr are set, image and thumbName build paths under G.G_SERVER_IMG;
 * otherwise they use G.G_PATH_IMAGE plus fileName, the local thumbnail named by getThumName.
 */
package com.alrilin.fishing_map_kotlin.dom

import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.utils.Utils

import java.util.Date

class PointInfoImage {

    var id: String? = null
    var binaryFile: ByteArray? = null
    var binaryThumbFile: ByteArray? = null
    var bDate: Date? =null

    var thumb: String? = null

    var storeAddr: String? = null
    var storeGroup: String? = null
    var latitude: String? = null
    var longitude: String? = null

    var pressure: String? = null  //气压
    var windpower: String? = null  //风力
    var temperature: String? = null  //温度
    var weahter: String? = null  //天气
    var winddirection: String? = null  //风向
    var province: String? = null
    var city: String? = null
    var county: String? = null
    var detailAddr: String? = null



    var rmk: String? = null  //注释

    var name: String? = null

    var __status: String? = ""

    var fileName: String? = ""
    var isAddImage: Boolean = false
    var isPointLocation: String? = "0"
    var imgLevel:String="公开"

    var isCover: String? = "0"

    var isUpload: Boolean = false
    var mid: String? = null
    var originID: String? = null

    val thumbName: String
        get() {
            // Copies the mutable properties into locals so Kotlin can smart-cast them to non-null
            // after the checks below.
            val thumName = thumb
            val group = storeGroup
            val addr = storeAddr
            return if (thumName != null && thumName != "" && group != null
                    && (group != "")
                    && addr != null && addr != "") {

                // Inserts thumb before the first dot of storeAddr: addr "abc.jpg" with thumb "_t"
                // gives group/abc_t.jpg after the prefix; without a dot, thumb is appended.
                val index = addr.indexOf(".")
                if (index != -1) {
                    G.G_SERVER_IMG + group + "/" + addr.substring(0,
                            index) + thumName + addr.substring(index)
                } else {
                    G.G_SERVER_IMG + group + "/" + addr + thumName
                }

            } else {
                // Also reached when only thumb is missing or empty, even if the image is stored on
                // the server.
                getThumName(G.G_PATH_IMAGE + fileName)
            }
        }

    // 原图
    val image: String
        get() {
            // The same test that isLocalImage negates, so image points to the server exactly when
            // isLocalImage is false.
            return if (!Utils.isEmpty(storeGroup) && !Utils.isEmpty(storeAddr)) {
                G.G_SERVER_IMG + storeGroup + "/" + storeAddr
            } else {
                G.G_PATH_IMAGE + fileName
            }
        }

    fun hasPoint(): Boolean {
        return !Utils.isEmpty(latitude) && !Utils.isEmpty(longitude)
    }

    fun isLocalImage(): Boolean {
        return Utils.isEmpty(storeGroup) || Utils.isEmpty(storeAddr)
    }


    /**
     * Copies identity, file data, coordinates, date, cover flag, level and three weather fields;
     * storage fields, thumb, wind, address, isAddImage, isUpload and mid keep their defaults, so
     * the copy reads as local. The byte arrays are shared, not duplicated.
     */
    fun copy(): PointInfoImage {
        val item = PointInfoImage()

        item.isPointLocation = isPointLocation
        item.__status = __status
        item.originID = originID
        item.fileName = fileName
        item.binaryFile = binaryFile
        item.binaryThumbFile = binaryThumbFile
        item.name = name
        item.id = id
        item.rmk = rmk
        item.latitude = latitude
        item.longitude = longitude
        item.bDate = bDate
        item.isCover = isCover
        item.imgLevel= imgLevel

        item.weahter = weahter
        item.temperature = temperature
        item.pressure = pressure

        return item
    }


    companion object {

        fun getThumName(fileName: String): String {
            // Splits at the last dot so only the final extension moves: "img.2.jpg" gives
            // "img.2_thum.jpg"; a name without a dot gets _thum appended.
            val index = fileName.lastIndexOf(".")
            return if (index != -1) {
                val start = fileName.substring(0, index)
                val end = fileName.substring(index)
                "${start}_thum${end}"
            } else {
                "${fileName}_thum"
            }

        }

    }
}
