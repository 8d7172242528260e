/*
 * Describes one recorded track shared with a recipient. Unlike `PointShare`, its fields are
 * mutable and it carries the track points and coordinates itself.
 */
package com.alrilin.fishing_map_kotlin.dom

import java.util.Date

class RecodeTrackListShare {
    var id: String? = null

    var isRead: String? = null

    var recodeTrackID: String? = null
    var recodeTrackName: String? = null

    var crDate: Date? = null
    var crUID: String? = null
    var crUN: String? = null

    var toUID: String? = null

    var toUN: String? = null
    var toMobilePhone: String? = null
    var rmk: String? = null

    var endDate: Date? = null

    var shareType: String? = null

    var recodeTracks: List<RecodeTrack>? = null

    var latitude: String? = null

    var longitude: String? = null

    //是否地图显示标注记录
    var show: Boolean = true
}
