package com.alrilin.fishing_map_kotlin.map

import com.esri.arcgisruntime.arcgisservices.TileInfo
import com.esri.arcgisruntime.geometry.Envelope

/**
 * Tiling of one TianDiTu layer. TianDiTu's "w" tiles use the same Web Mercator scheme as GMap, so
 * the levels, origin and extent come from GMapLayerInfo.
 */
class TianDiTuLayerInfo(layerType: TianDiTuLayerType) {
    private val scheme = GMapLayerInfo()
    val servicename: String = layerType.servicename
    val layername: String = layerType.layername
    val tileInfo: TileInfo = scheme.tileInfo
    val fullExtent: Envelope = scheme.fullExtent
}
