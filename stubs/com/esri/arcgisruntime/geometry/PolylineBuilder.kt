// Stand-in for ArcGIS Runtime's PolylineBuilder: collects points into a one-part Polyline.
package com.esri.arcgisruntime.geometry

class PolylineBuilder(private val spatialReference: SpatialReference?) {

    private val points = ArrayList<Point>()

    fun addPoint(point: Point) {
        points.add(point)
    }

    fun toGeometry(): Polyline = Polyline(listOf(points.toList()), spatialReference)
}
