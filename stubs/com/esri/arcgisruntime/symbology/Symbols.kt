// Stand-in for ArcGIS Runtime's symbols: they only hold the values the app gives them.
package com.esri.arcgisruntime.symbology

import android.graphics.drawable.BitmapDrawable
import com.esri.arcgisruntime.concurrent.DoneFuture
import com.esri.arcgisruntime.concurrent.ListenableFuture

abstract class Symbol internal constructor()

class SimpleLineSymbol(val style: Style, val color: Int, val width: Float) : Symbol() {
    /**
     * Each Style here has only the value the app uses; the SDK's enums have more.
     */
    enum class Style { SOLID }
}

class SimpleMarkerSymbol(val style: Style, val color: Int, val size: Float) : Symbol() {
    var outline: SimpleLineSymbol? = null

    enum class Style { CROSS }
}

class PictureMarkerSymbol private constructor(val image: BitmapDrawable) : Symbol() {
    var offsetY: Float = 0f
    var width: Float = 0f
    var height: Float = 0f

    companion object {
        @JvmStatic
        fun createAsync(image: BitmapDrawable): ListenableFuture<PictureMarkerSymbol> =
            DoneFuture(PictureMarkerSymbol(image))
    }
}
