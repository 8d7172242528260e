// Stand-in for ArcGIS Runtime's SpatialReference / SpatialReferences: a wkid; 4326 is WGS84,
// 102113 and 3857 are Web Mercator.
package com.esri.arcgisruntime.geometry

class SpatialReference private constructor(val wkid: Int) {

    internal val isWebMercator: Boolean get() = wkid == 102113 || wkid == 3857

    /** Same coordinate system (the Web Mercator wkids count as one). */
    internal fun sameAs(other: SpatialReference): Boolean =
        wkid == other.wkid || (isWebMercator && other.isWebMercator)

    companion object {
        @JvmStatic
        fun create(wkid: Int): SpatialReference = SpatialReference(wkid)
    }
}

object SpatialReferences {
    private val wgs84 = SpatialReference.create(4326)
    internal val webMercator = SpatialReference.create(3857)

    @JvmStatic
    fun getWgs84(): SpatialReference = wgs84
}
