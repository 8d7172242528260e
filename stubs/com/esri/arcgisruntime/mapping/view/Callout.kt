// Stand-in for ArcGIS Runtime's Callout: holds its content view, location and shown state.
package com.esri.arcgisruntime.mapping.view

import android.view.View
import com.esri.arcgisruntime.geometry.Point

class Callout internal constructor() {

    var content: View? = null

    var location: Point? = null

    var isShowing: Boolean = false
        private set

    /**
     * Only sets the flag; nothing is drawn, unlike the SDK.
     */
    fun show() {
        isShowing = true
    }

    fun show(content: View?, location: Point?) {
        this.content = content
        this.location = location
        show()
    }

    fun dismiss() {
        isShowing = false
    }
}
