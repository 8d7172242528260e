// Stand-in for ArcGIS Runtime's TileInfo: a tiling scheme (levels, top-left origin, tile size).
package com.esri.arcgisruntime.arcgisservices

import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference

class TileInfo(
    val dpi: Int,
    val format: ImageFormat,
    val levelsOfDetail: List<LevelOfDetail>,
    val origin: Point,
    val spatialReference: SpatialReference,
    val tileWidth: Int,
    val tileHeight: Int
) {
    /**
     * ArcGIS Runtime also has JPG, MIXED and other formats.
     */
    enum class ImageFormat { PNG32 }
}
