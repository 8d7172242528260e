/*
 * Lists the map layer types, each constant carrying its string in type.
 */
package com.alrilin.fishing_map_kotlin.map

enum class MapType(val type:String) {
    TDT("tdt"), GMAP("gmap"), GMAP_MARKE("gmap_marker")
}
