// Stand-in for ArcGIS Runtime's ArcGISMap: scale limits, tiled operational layers and the
// initial viewpoint a MapView opens on.
package com.esri.arcgisruntime.mapping

import com.esri.arcgisruntime.layers.ImageTiledLayer

class ArcGISMap {

    var minScale: Double = 0.0

    var maxScale: Double = 0.0

    /**
     * Takes only ImageTiledLayer; the SDK's list takes any Layer.
     */
    val operationalLayers: MutableList<ImageTiledLayer> = ArrayList()

    private var viewpoint: Viewpoint? = null

    val initialViewpoint: Viewpoint? get() = viewpoint

    fun setInitialViewpoint(viewpoint: Viewpoint?) {
        this.viewpoint = viewpoint
    }
}
