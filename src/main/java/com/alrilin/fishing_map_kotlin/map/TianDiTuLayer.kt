/*
 * Supplies TDT map tiles to ArcGIS by overriding ImageTiledLayer.getTile, using the tiling scheme
 * and extent from a TianDiTuLayerInfo. A tile is read from a file cache under G.G_PATH_MAP_CACHE
 * when present. Otherwise it is fetched over HTTP from G.G_TDT_SERVER and handed to a background
 * thread for saving to that cache.
 */
package com.alrilin.fishing_map_kotlin.map

import android.util.Log
import com.esri.arcgisruntime.data.TileKey
import com.esri.arcgisruntime.layers.ImageTiledLayer
import com.alrilin.fishing_map_kotlin.G
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readBytes
import org.apache.commons.io.FileUtils

class TianDiTuLayer(layerInfo: TianDiTuLayerInfo) : ImageTiledLayer(layerInfo.tileInfo, layerInfo.fullExtent) {

    /**
     * Kept as a property because getTile needs the service and layer names for both the URL and
     * the cache file name.
     */
    val tiandituLayerInfo: TianDiTuLayerInfo = layerInfo

    companion object {
        private const val TAG = "TianDiTuLayer"
    }

    override fun getTile(tileKey: TileKey?): ByteArray {
        try {
            if (tileKey == null) {
                // A null key yields an empty tile instead of an exception.
                return ByteArray(0)
            }
            val column: Int = tileKey.column
            val row: Int = tileKey.row
            val level: Int = tileKey.level
            val request  =  G.G_TDT_SERVER + "gMap?col=" + column + "&row=" + row + "&level=" + level+ "&mapType=tdt&type=" + tiandituLayerInfo.servicename  + "&type1=" + tiandituLayerInfo.layername
            // For example, level 12, column 3370, row 1550 gives "tdt_", then service and layer
            // names, then "_12_3370_1550". This gives each layer's tile its own file.
            val fileName = "tdt_" + tiandituLayerInfo.servicename  + tiandituLayerInfo.layername + "_" + level + "_" + column + "_" + row
            val filePath: String = G.G_PATH_MAP_CACHE + fileName
            val file = File(filePath )
            if (file.exists()) { //文件存在时返回
                return  FileUtils.readFileToByteArray(file)
            }
            Log.i(TAG, " request: " + request)
            try {
                val url = URL(request)
                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Both timeouts are 8000 ms.
                conn.connectTimeout = 8 * 1000
                conn.readTimeout = 8 * 1000
                val imageBytes = conn.inputStream.use { it.readBytes() }
                conn.disconnect()
                if (imageBytes.isNotEmpty()) {
                    //把文件写到本地
                    val fileThread = GmapLayer.FileThread(imageBytes, filePath )
                    fileThread.start()
                    return  imageBytes
                }
            } catch (ignored: Exception) {
            }
            // A network failure or an empty body is swallowed and gives an empty tile. Nothing is
            // cached, so the next request for that tile goes to the server again.
            return ByteArray(0)
        } catch (e: Exception) {
            // Errors outside the network block, such as failing to read a cached file, reach the
            // caller.
            throw e
        }
    }
}
