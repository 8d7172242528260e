// Stand-in for ArcGIS Runtime's LevelOfDetail: one zoom level of a tiling scheme.
package com.esri.arcgisruntime.arcgisservices

class LevelOfDetail(val level: Int, val resolution: Double, val scale: Double)
