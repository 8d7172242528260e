/*
 * Summarises one recorded track: its duration, its distance, an update state, two date and
 * coordinate pairs, and its list of track points. `copyWithoutTracks` produces a copy of the
 * summary with no points attached.
 */
package com.alrilin.fishing_map_kotlin.dom

import java.util.Date

class RecodeTrackList() {
    var id: String? = null
    var continuousTime: String? = null
    var distance: String? = null
    var updateState: String = "0"
    var name: String = "未命名"
    var recodeDate: Date? = null
    var recodeDate1: Date? = null
    var crDate: Date? = null
    var crUN: String? = null
    var crUID: String? = null
    var rmk: String? = null
    /**
     * Only this field stays null in `copyWithoutTracks`.
     */
    var recodeTracks:MutableList<RecodeTrack>? = null
    var address: String? = null
    var latitude: String? = null
    var longitude: String? = null

    var latitude1: String? = null
    var longitude1: String? = null

    /**
     * Builds a new object on every read. The Date fields are shared by reference, so mutating a
     * Date in the copy also changes it in the original.
     */
    val copyWithoutTracks: RecodeTrackList
        get() {
            val r = RecodeTrackList()
            r.id = id
            r.continuousTime = continuousTime
            r.distance = distance
            r.updateState = updateState
            r.name = name
            r.recodeDate = recodeDate
            r.recodeDate1 = recodeDate1
            r.crDate = crDate
            r.crUID = crUID
            r.crUN = crUN
            r.address = address
            r.latitude = latitude
            r.longitude = longitude

            r.latitude1 = latitude1
            r.longitude1 = longitude1
            r.rmk = rmk

            return r
        }
}
