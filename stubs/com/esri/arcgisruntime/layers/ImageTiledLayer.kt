// Stand-in for ArcGIS Runtime's ImageTiledLayer: a layer whose subclass serves tile bytes by
// TileKey; works out which tiles cover an extent (MapView asks for them).
package com.esri.arcgisruntime.layers

import com.esri.arcgisruntime.arcgisservices.TileInfo
import com.esri.arcgisruntime.data.TileKey
import com.esri.arcgisruntime.geometry.Envelope
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

abstract class ImageTiledLayer(val tileInfo: TileInfo, val fullExtent: Envelope) {

    protected abstract fun getTile(tileKey: TileKey?): ByteArray

    internal fun fetchTile(tileKey: TileKey): ByteArray = getTile(tileKey)

    /** The tiles covering [extent] (same reference as the layer) at the level whose resolution is
     *  closest to [resolution] (map units per pixel). */
    internal fun tileKeys(extent: Envelope, resolution: Double): List<TileKey> {
        val lod = tileInfo.levelsOfDetail.minByOrNull { abs(ln(it.resolution / resolution)) } ?: return emptyList()
        val xMin = max(extent.xMin, fullExtent.xMin)
        val xMax = min(extent.xMax, fullExtent.xMax)
        val yMin = max(extent.yMin, fullExtent.yMin)
        val yMax = min(extent.yMax, fullExtent.yMax)
        if (xMin >= xMax || yMin >= yMax) return emptyList()
        val spanX = tileInfo.tileWidth * lod.resolution
        val spanY = tileInfo.tileHeight * lod.resolution
        val origin = tileInfo.origin
        val columns = floor((xMin - origin.x) / spanX).toInt()..(ceil((xMax - origin.x) / spanX).toInt() - 1)
        val rows = floor((origin.y - yMax) / spanY).toInt()..(ceil((origin.y - yMin) / spanY).toInt() - 1)
        return rows.flatMap { row -> columns.map { column -> TileKey(column, row, lod.level) } }
    }

    /** The area one tile covers, in the layer's reference. */
    internal fun tileExtent(tileKey: TileKey): Envelope? {
        val lod = tileInfo.levelsOfDetail.firstOrNull { it.level == tileKey.level } ?: return null
        val spanX = tileInfo.tileWidth * lod.resolution
        val spanY = tileInfo.tileHeight * lod.resolution
        val left = tileInfo.origin.x + tileKey.column * spanX
        val top = tileInfo.origin.y - tileKey.row * spanY
        return Envelope(left, top - spanY, left + spanX, top, tileInfo.spatialReference)
    }
}
