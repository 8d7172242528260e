// Stand-in for ArcGIS Runtime's DefaultMapViewOnTouchListener: turns a MapView's touches into
// single-tap and long-press calls; a single tap also reaches a started SketchEditor.
package com.esri.arcgisruntime.mapping.view

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class DefaultMapViewOnTouchListener(context: Context, private val view: MapView) : View.OnTouchListener {

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            view.sketchEditor?.onTap(view, e)
            return this@DefaultMapViewOnTouchListener.onSingleTapConfirmed(e)
        }

        override fun onLongPress(e: MotionEvent) {
            this@DefaultMapViewOnTouchListener.onLongPress(e)
        }
    })

    /**
     * Only taps and long presses come through; the SDK's listener also pans, zooms and rotates the
     * map.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean = gestures.onTouchEvent(event)

    open fun onSingleTapConfirmed(e: MotionEvent): Boolean = false

    open fun onLongPress(e: MotionEvent) {}
}
