package com.alrilin.fishing_map_kotlin.dom

import java.util.Date

/**
 * One recorded GPS fix of a track. Coordinates are WGS84 strings; recodeDate is cleared once the
 * fix is archived into a RecodeTrackList.
 */
class RecodeTrack {
    var longitude: String? = null
    var latitude: String? = null
    var recodeDate: Date? = null
}
