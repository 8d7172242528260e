// Stand-in for ArcGIS Runtime's TileKey: column, row and level of one tile.
package com.esri.arcgisruntime.data

data class TileKey(val column: Int, val row: Int, val level: Int)
