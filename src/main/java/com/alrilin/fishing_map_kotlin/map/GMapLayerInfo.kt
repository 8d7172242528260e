/*
 * Builds the tile grid for a tiled map layer: a spatial reference, a square full extent, an
 * upper-left origin and twenty levels of detail, combined into a TileInfo of 256-pixel PNG32 tiles
 * at 90 dpi. The init block fills the lateinit fields through setSpatialReference and only then
 * reads them, so that call must stay ahead of the TileInfo constructor. The public results are
 * fullExtent and tileInfo.
 */
package com.alrilin.fishing_map_kotlin.map

import com.esri.arcgisruntime.arcgisservices.LevelOfDetail
import com.esri.arcgisruntime.arcgisservices.TileInfo
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.SpatialReference

class GMapLayerInfo {
    /**
     * These initializers sit above the init block, so they run first; moved below it, the TileInfo
     * would be built with zero width, height and dpi.
     */
    val tileWidth: Int = 256
    val tileHeight = 256
    val dpi = 90
    private lateinit var sp: SpatialReference
    private lateinit var origin: Point
    private lateinit var lods: MutableList<LevelOfDetail>
    var tileInfo: TileInfo
    lateinit var fullExtent: Envelope

    init {
        setSpatialReference()
        val format = TileInfo.ImageFormat.PNG32
        tileInfo = TileInfo(dpi, format, lods, origin, sp, tileWidth, tileHeight)
    }

    /**
     * set spatial reference, origin, fullExtent and a list of levels of detail
     */
    fun setSpatialReference() {
        sp = SpatialReference.create(102113)
        // The origin is the upper-left corner of fullExtent (minimum x, maximum y), the point from
        // which tile columns and rows are counted.
        origin = Point(-2.0037508342787E7, 2.0037508342787E7, sp)
        fullExtent = Envelope(
            -2.0037508342787E7,
            -2.0037508342787E7,
            2.0037508342787E7,
            2.0037508342787E7,
            sp
        )
        // Each level halves the resolution and scale of the one before: level 0 at 156543.033928
        // map units per pixel becomes 78271.517 at level 1. So level n is about 156543.033928 /
        // 2^n, for n from 0 to 19.
        lods = mutableListOf<LevelOfDetail>(
            LevelOfDetail(0, 156543.033928, 5.91657527591555E8),
            LevelOfDetail(1, 78271.5169639999, 2.95828763795777E8),
            LevelOfDetail(2, 39135.7584820001, 1.47914381897889E8),
            LevelOfDetail(3, 19567.8792409999, 7.3957190948944E7),
            LevelOfDetail(4, 9783.93962049996, 3.6978595474472E7),
            LevelOfDetail(5, 4891.96981024998, 1.8489297737236E7),
            LevelOfDetail(6, 2445.98490512499, 9.244648868618E6),
            LevelOfDetail(7, 1222.99245256249, 4.622324434309E6),
            LevelOfDetail(8, 611.49622628138, 2.311162217155E6),
            LevelOfDetail(9, 305.748113140558, 1155581.108577),
            LevelOfDetail(10, 152.874056570411, 577790.554289),
            LevelOfDetail(11, 76.4370282850732, 288895.277144),
            LevelOfDetail(12, 38.2185141425366, 144447.638572),
            LevelOfDetail(13, 19.1092570712683, 72223.819286),
            LevelOfDetail(14, 9.55462853563415, 36111.909643),
            LevelOfDetail(15, 4.77731426794937, 18055.954822),
            LevelOfDetail(16, 2.38865713397468, 9027.977411),
            LevelOfDetail(17, 1.19432856685505, 4513.988705),
            LevelOfDetail(18, 0.597164283559817, 2256.994353),
            LevelOfDetail(19, 0.298582141647617, 1128.497176)
        )
    }
}
