package com.alrilin.fishing_map_kotlin.map

/**
 * TianDiTu layers the app shows: servicename is tianditu's layer name, layername its tile matrix
 * set ("w" = Web Mercator). Both are passed to the tile server and name the cache files.
 */
enum class TianDiTuLayerType(val servicename: String, val layername: String) {
    // 影像底图
    TDT_IMAGE("img", "w"),
    // 矢量注记
    TDT_VECTOR("cva", "w")
}
