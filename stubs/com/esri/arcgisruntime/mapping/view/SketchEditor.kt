// Stand-in for ArcGIS Runtime's SketchEditor: once started, each tap on its MapView adds a vertex;
// builds a one-part Polyline / Polygon with undo and redo.
package com.esri.arcgisruntime.mapping.view

import android.view.MotionEvent
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import kotlin.math.roundToInt

/**
 * Only two modes here; the SDK also sketches points, multipoints and freehand shapes.
 */
enum class SketchCreationMode { POLYLINE, POLYGON }

fun interface SketchGeometryChangedListener {
    fun geometryChanged()
}

class SketchEditor {

    var sketchCreationMode: SketchCreationMode? = null
        private set

    private var started = false
    private var points: List<Point> = emptyList()
    private val undoStack = ArrayList<List<Point>>()
    private val redoStack = ArrayList<List<Point>>()
    private val listeners = ArrayList<SketchGeometryChangedListener>()

    /** The sketch so far, null when it has no vertex. */
    val geometry: Geometry?
        get() {
            if (points.isEmpty()) return null
            val sr = points[0].spatialReference
            return if (sketchCreationMode == SketchCreationMode.POLYGON) Polygon(listOf(points), sr)
            else Polyline(listOf(points), sr)
        }

    fun addGeometryChangedListener(listener: SketchGeometryChangedListener) {
        listeners.add(listener)
    }

    fun start(creationMode: SketchCreationMode) {
        sketchCreationMode = creationMode
        started = true
        reset()
    }

    fun clearGeometry() = reset()

    fun canUndo(): Boolean = undoStack.isNotEmpty()

    fun canRedo(): Boolean = redoStack.isNotEmpty()

    fun undo() {
        if (undoStack.isEmpty()) return
        redoStack.add(points)
        points = undoStack.removeAt(undoStack.size - 1)
        changed()
    }

    fun redo() {
        if (redoStack.isEmpty()) return
        undoStack.add(points)
        points = redoStack.removeAt(redoStack.size - 1)
        changed()
    }

    /**
     * A tap only appends a vertex; the SDK's editor also lets the user select, drag and insert
     * vertices, and draws the sketch.
     */
    internal fun onTap(mapView: MapView, e: MotionEvent) {
        if (!started) return
        undoStack.add(points)
        redoStack.clear()
        points = points + mapView.screenToLocation(android.graphics.Point(e.x.roundToInt(), e.y.roundToInt()))
        changed()
    }

    private fun reset() {
        points = emptyList()
        undoStack.clear()
        redoStack.clear()
        changed()
    }

    private fun changed() {
        for (listener in listeners.toList()) listener.geometryChanged()
    }
}
