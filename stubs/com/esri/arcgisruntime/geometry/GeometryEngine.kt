// Stand-in for ArcGIS Runtime's GeometryEngine: projection between WGS84 and Web Mercator with the
// spherical Mercator formulas.
package com.esri.arcgisruntime.geometry

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

object GeometryEngine {

    private const val EARTH_RADIUS = 6378137.0

    /** The geometry in [spatialReference]; the input itself when it is already there, null when
     *  either reference is neither WGS84 nor Web Mercator or the geometry has none. */
    @JvmStatic
    fun project(geometry: Geometry, spatialReference: SpatialReference): Geometry? {
        val from = geometry.spatialReference ?: return null
        if (from.sameAs(spatialReference)) return geometry
        // Only WGS84 and Web Mercator pairs are handled here; the SDK's project converts between
        // any supported spatial references and also takes Multipoint.
        val toMercator = when {
            from.wkid == 4326 && spatialReference.isWebMercator -> true
            from.isWebMercator && spatialReference.wkid == 4326 -> false
            else -> return null
        }
        fun p(x: Double, y: Double): Point = if (toMercator) {
            Point(x * PI / 180.0 * EARTH_RADIUS, ln(tan(PI / 4 + y * PI / 360.0)) * EARTH_RADIUS, spatialReference)
        } else {
            Point(x / EARTH_RADIUS * 180.0 / PI, (2 * atan(exp(y / EARTH_RADIUS)) - PI / 2) * 180.0 / PI, spatialReference)
        }
        return when (geometry) {
            is Point -> p(geometry.x, geometry.y)
            is Envelope -> {
                val min = p(geometry.xMin, geometry.yMin)
                val max = p(geometry.xMax, geometry.yMax)
                Envelope(min.x, min.y, max.x, max.y, spatialReference)
            }
            is Polyline -> Polyline(geometry.parts.map { part -> part.points.map { p(it.x, it.y) } }, spatialReference)
            is Polygon -> Polygon(geometry.parts.map { part -> part.points.map { p(it.x, it.y) } }, spatialReference)
            else -> null
        }
    }
}
