// Stand-in for ArcGIS Runtime's GraphicsOverlay and IdentifyGraphicsOverlayResult: a list of
// graphics, and the graphics a hit test found.
package com.esri.arcgisruntime.mapping.view

class GraphicsOverlay {
    val graphics: GraphicList = GraphicList()
}

/** The overlay's graphics; add also takes a Graphic? as the SDK's Java list does (null is refused). */
class GraphicList internal constructor() : ArrayList<Graphic>() {
    fun add(graphic: Graphic?): Boolean = super.add(requireNotNull(graphic) { "graphic is null" })
}

class IdentifyGraphicsOverlayResult internal constructor(
    val graphicsOverlay: GraphicsOverlay,
    val graphics: List<Graphic>
)
