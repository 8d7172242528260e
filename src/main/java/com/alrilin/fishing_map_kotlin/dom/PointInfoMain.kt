/*
 * Holds one map point: a fishing spot, a catch record or a marker, with its coordinates, creator,
 * weather snapshot, region and remark. The `type` field decides which fields `getInfo` and
 * `getFishingPointInfoNoPointName` put into their display text, and both skip empty fields.
 * `isModifyAuth` checks the creator against the logged-in user. `setData` copies the descriptive
 * fields from another instance into this one.
 */
package com.alrilin.fishing_map_kotlin.dom

import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.utils.Utils
import java.util.Date
import java.util.UUID

class PointInfoMain() {
    /** 坐标 */
    var latitude: String? = null
    var longitude: String? = null
    /** id */
    var id: String? = UUID.randomUUID().toString()

    /** 归属地 */
    var ascription: String? = null

    //鱼塘点钓场用于判断是否加入服务器
    var isUpload: Boolean = false

    /** 钓场点code */
    var code: String? = null
    //钓场点鲜钓类型：免费、经营订场、论坛订场
    var pointType: String? ="免费"
    var name: String? = null
     //渔获类型（多个用逗号隔开）：淡水、海水、咸水
    var handleFishType: String? = null
    //主要鱼种
    var mainFishType: String?=null
    /** 钓场点等级 */
    var pointLevel: String = "私有"

    /** 备注 */
    var rmk: String? = null
    /** 钓场点名称 */
    var pointName: String? = null
    /** 所属钓场点的id */
    var pointID: String? = null

    /**
     * A depth of 0.0 counts as "not set", so `getInfo` leaves it out.
     */
    var depth: Double = 0.0

    /** 创建日期  */
    var crDate: Date? = Date()
    /** 创建人  */
    var crUID: String? = null
    var crUN: String? = null

    var bDate: Date? = null
    /**
     * If this is null, `getInfo` shows only the remark and `getFishingPointInfoNoPointName`
     * returns an empty string.
     */
    var type: PointType? = null
    var isLocal: Boolean = true

    //详细地址
    var detailAddr:String? = null
    /** 自动记录信息  */
    var weahter: String? = ""
    var temperature: String? = ""
    var pressure: String? = ""
    var windDirection: String? = ""
    var windPower:String? = ""


    // 省,
    var province: String? = null
    // 市
    var city: String? = null

    //区
    var county: String? = null


    // 云钓场点返回状态
    var __status: String = ""



    /** 是否有权限修改，或如果是新的鱼获消息为true  */
    fun isModifyAuth(): Boolean {
        // A null or empty creator id is treated as a new record, so the method returns true. If no
        // user is logged in, any recorded creator differs from null and the method returns false.
        if (crUID != null && crUID != "") {
            if (crUID != GApplication.user?.id) {
                return false
            }
        }
        return true
    }
    /**
     * Builds the same text as the catch-record branch of `getInfo`, but starts with the creation
     * date as yy-MM-dd instead of the point name. For any other type it returns "". Example:
     * weahter "晴" and temperature "20" give "<date> 晴  气温20℃ \r\n" followed by the remark.
     */
    fun getFishingPointInfoNoPointName():String{
     var str=""
        if (type == PointType.FISHING_POINT_INFO) {
            if (this.crDate != null) {
                str += TimeUtils.date2String(this.crDate!!, "yy-MM-dd") + " "
            }
            if (!Utils.isEmpty(weahter)) {
                str += weahter + " "
            }
            if (!Utils.isEmpty(temperature)) {
                str += " 气温" + temperature + "℃ "
            }
            if (!Utils.isEmpty(windDirection)) {
                str += " 风向" + windDirection + " "
            }
            if (!Utils.isEmpty(windPower)) {
                str += windPower + " "
            }
            if (!Utils.isEmpty(pressure)) {
                str += " 气压：" + pressure + ","
            }
            // The line break is always appended, even when the remark is null and becomes empty.
            str += "\r\n" + (if (rmk == null) "" else rmk)
        }
        return str
    }

    /** 获取显示信息  */
    fun getInfo(withName: Boolean): String {
        var str = ""
        // Fragments often start and end with spaces, so neighbouring fields can be separated by
        // two spaces.
        if (type == PointType.FISHING_POINT_INFO) {
            if (!Utils.isEmpty(pointName) && withName) {
                str += pointName + " "
            }
            if (!Utils.isEmpty(weahter)) {
                str += weahter + " "
            }
            if (!Utils.isEmpty(temperature)) {
                str += " 气温" + temperature + "℃ "
            }
            if (!Utils.isEmpty(windDirection)) {
                str += " 风向" + windDirection + " "
            }
            if (!Utils.isEmpty(windPower)) {
                str += windPower + " "
            }
            if (!Utils.isEmpty(pressure)) {
                str += " 气压：" + pressure + ","
            }
            str += "\r\n" + (if (rmk == null) "" else rmk)
        } else if (type == PointType.FISHING_POINT) {
            if (!Utils.isEmpty(pointName) && withName) {
                str += pointName + " "
            }
            if (depth != 0.0) {
                // Depth is formatted by `MapUtils.format` with argument 1 before it is appended.
                str += MapUtils.format(depth, 1) + " "
            }
            if (!Utils.isEmpty(ascription)) {
                str += ascription + " "
            }
            if (!Utils.isEmpty(pointType)) {
                str += pointType + " "
            }
            if (!Utils.isEmpty(mainFishType)) {
                str += mainFishType + " "
            }
            if (!Utils.isEmpty(handleFishType)) {
                str += handleFishType + ","
            }
            str += "\r\n" + (if (rmk == null) "" else rmk)
        } else {
            // MARKER, MAP_MARKER, IMAGE_TEMP and a null type show only the remark, with no leading
            // line break.
            str += if (rmk == null) "" else rmk
        }
        return str
    }

    /**
     * Copies name, region, fish, depth and part of the weather fields. It leaves out id,
     * coordinates, type, creator, pointName, rmk, windDirection and windPower, so those keep this
     * object's values.
     */
    fun setData(pm: PointInfoMain) {
        name = pm.name
        ascription = pm.ascription
        pointType = pm.pointType
        mainFishType = pm.mainFishType
        handleFishType = pm.handleFishType
        depth = pm.depth
        pressure = pm.pressure
        weahter = pm.weahter
        temperature = pm.temperature
        province = pm.province
        city = pm.city
        county = pm.county
        detailAddr = pm.detailAddr
    }
}
