// Stand-in for ArcGIS Runtime's Viewpoint: the geometry a map view shows.
package com.esri.arcgisruntime.mapping

import com.esri.arcgisruntime.geometry.Geometry

class Viewpoint(val targetGeometry: Geometry) {
    /**
     * The SDK also has CENTER_AND_SCALE.
     */
    enum class Type { BOUNDING_GEOMETRY }
}
