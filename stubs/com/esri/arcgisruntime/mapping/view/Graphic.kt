// Stand-in for ArcGIS Runtime's Graphic: a geometry with an attribute map (read and written back
// by the app) and a symbol.
package com.esri.arcgisruntime.mapping.view

import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.symbology.Symbol

class Graphic(var geometry: Geometry?, attributes: Map<String, Any?>?, var symbol: Symbol?) {

    constructor(geometry: Geometry?, symbol: Symbol?) : this(geometry, null, symbol)

    val attributes: GraphicAttributes = GraphicAttributes()

    init {
        attributes?.forEach { (key, value) -> this.attributes[key] = value }
    }
}

/** The attribute map; like the SDK's Java map it also takes a null value. */
class GraphicAttributes internal constructor() : HashMap<String, Any>() {
    @Suppress("UNCHECKED_CAST")
    operator fun set(key: String, value: Any?) {
        (this as MutableMap<String, Any?>)[key] = value
    }
}
