// Stand-in for ArcGIS Runtime's geometry types: Geometry, Point, Envelope and the multipart
// Polyline / Polygon (parts[i].points).
package com.esri.arcgisruntime.geometry

abstract class Geometry internal constructor(val spatialReference: SpatialReference?) {
    abstract val isEmpty: Boolean
}

class Point(val x: Double, val y: Double, spatialReference: SpatialReference?) : Geometry(spatialReference) {
    override val isEmpty: Boolean get() = x.isNaN() || y.isNaN()
}

class Envelope(
    val xMin: Double,
    val yMin: Double,
    val xMax: Double,
    val yMax: Double,
    spatialReference: SpatialReference?
) : Geometry(spatialReference) {
    internal val width: Double get() = xMax - xMin
    internal val height: Double get() = yMax - yMin

    override val isEmpty: Boolean get() = xMin.isNaN() || yMin.isNaN() || xMax.isNaN() || yMax.isNaN()
}

class Part internal constructor(val points: List<Point>)

abstract class Multipart internal constructor(points: List<List<Point>>, spatialReference: SpatialReference?) :
    Geometry(spatialReference) {
    val parts: List<Part> = points.map { Part(it.toList()) }

    override val isEmpty: Boolean get() = parts.all { it.points.isEmpty() }
}

/**
 * These can be built only inside this package here, whereas ArcGIS Runtime's Polyline and Polygon
 * have public constructors taking point or part collections.
 */
class Polyline internal constructor(points: List<List<Point>>, spatialReference: SpatialReference?) :
    Multipart(points, spatialReference)

class Polygon internal constructor(points: List<List<Point>>, spatialReference: SpatialReference?) :
    Multipart(points, spatialReference)
