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

class GmapLayer(layerInfo: GMapLayerInfo, var layer: String) :
    ImageTiledLayer(layerInfo.tileInfo, layerInfo.fullExtent) {


    companion object {
        private const val TAG = "GmapLayer"
    }


    // override getTile function
    override fun getTile(tileKey: TileKey?): ByteArray {
        // A null key yields an empty tile without any request.
        tileKey ?: return byteArrayOf()
        val baseUrl = G.G_GMAP_SERVER + "gMap?col=" + tileKey.column + "&row=" + tileKey.row + "&level=" + tileKey.level + "&type=" + layer + "&mapType=gMap" + "&type1="
        // Layer, level, column and row all go into the file name, so tiles of different layers
        // don't share a cache file.
        val savePathName = "gmap_$layer" + "_" + tileKey.level + "_" + tileKey.column + "_" + tileKey.row
        val savePath = G.G_PATH_MAP_CACHE_GMAP + savePathName
        val cacheFile = File(savePath)
        // A cached tile is returned with no age check and no request.
        if(cacheFile.exists()) {
            val bytes = FileUtils.readFileToByteArray(cacheFile)
            return bytes
        }
        Log.i(TAG, "request:" + baseUrl)

        try {
            val url = URL(baseUrl)
            val urlc:HttpURLConnection = url.openConnection() as HttpURLConnection
            urlc.requestMethod = "GET"
            // Both timeouts are 8 seconds. Any failure falls through to an empty tile.
            urlc.connectTimeout = 8000
            urlc.readTimeout = 8000

            val b = urlc.inputStream.use { it.readBytes() }
            urlc.disconnect()
            if (b != null) {
                // Writing on its own thread returns the tile without waiting for the disk. A
                // repeat request before the write ends fetches again, because the file only gets
                // its name once it is complete.
                FileThread(b, savePath).start()
                return b
            }
        } catch (e: Exception) {
            // request failed: fall through to an empty tile
        }
        return byteArrayOf()
    }
    class FileThread(var bytes: ByteArray, var path: String) : Thread() {
        override fun run() {
            val part = File("$path.part")
            FileUtils.writeByteArrayToFile(part, bytes)
            part.renameTo(File(path))
        }
    }
}
