/*
 * Runs the map's sketch toolbar and its scale bar, as extension functions on HomeFragment that
 * keep their views and SketchEditor in fields of this singleton. initSketchTool must run first,
 * since it fills every lateinit field and wires each button to a function here. After that, every
 * geometry change in the editor calls respondToGeomChanged, which refreshes the button states and
 * writes a length or area into the info text. handleMapScale is separate and only reads the
 * fragment's map view and scale views.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.SketchCreationMode
import com.esri.arcgisruntime.mapping.view.SketchEditor
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.map.MapUtils

object ExHomeFragmentTools {

    const val TAG = "ExHomeFragmentTools"

    /**
     * Shared by every HomeFragment because it sits in an object, so calling initSketchTool again
     * replaces the editor and all the toolbar views below.
     */
    lateinit var sketchEditor: SketchEditor

    lateinit var sketchToolbar: LinearLayout

    lateinit var sketchToolPolyline: ImageButton

    lateinit var sketchToolPolygon: ImageButton

    lateinit var sketchToolInfo: TextView

    lateinit var sketchToolUndo: ImageButton

    lateinit var sketchToolRedo: ImageButton

    lateinit var sketchToolDel: ImageButton

    lateinit var sketchToolDone: ImageButton

    private val mLineSymbol =
        SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, -0x7800, 4f)

    /**
     * Creates the editor before finding the views. Until this has run, reading any lateinit field
     * here throws.
     */
    fun HomeFragment.initSketchTool() {
        sketchEditor = SketchEditor()
        sketchEditor.addGeometryChangedListener {
            respondToGeomChanged()
        }

        // 初始化画图工具栏
        sketchToolbar = root.findViewById(R.id.point_line_polygon_toolbar)

        //画线
        sketchToolPolyline =
            root.findViewById(R.id.point_line_polygon_toolbar_polyline)
        sketchToolPolyline.setOnClickListener { createModePolyline() }

        //画面
        sketchToolPolygon =
            root.findViewById(R.id.point_line_polygon_toolbar_polygon)
        sketchToolPolygon.setOnClickListener { createModePolygon() }

        //信息
        sketchToolInfo =
            root.findViewById(R.id.point_line_polygon_toolbar_info)

        //撤销
        sketchToolUndo =
            root.findViewById(R.id.point_line_polygon_toolbar_undo)
        sketchToolUndo.setOnClickListener { undo() }

        //重做
        sketchToolRedo =
            root.findViewById(R.id.point_line_polygon_toolbar_redo)
        sketchToolRedo.setOnClickListener { redo() }

        //删除
        sketchToolDel =
            root.findViewById(R.id.point_line_polygon_toolbar_del)
        sketchToolDel.setOnClickListener { clear() }

        //完成
        sketchToolDone =
            root.findViewById(R.id.point_line_polygon_toolbar_done)
        sketchToolDone.setOnClickListener { showSketch() }
    }

    /**
     * Acts as a toggle and is also the done button's handler, so pressing done while the toolbar
     * is visible hides it. Showing the toolbar attaches the editor to the map view and starts
     * polyline mode. Hiding it detaches the editor by passing null.
     */
    fun HomeFragment.showSketch() {
        if (sketchToolbar.visibility == View.GONE) {
            Log.i(TAG, "工具栏显示")
            sketchToolbar.visibility = View.VISIBLE

            mapView.setSketchEditor(sketchEditor)

            createModePolyline()
        } else {
            Log.i(TAG, "工具栏隐藏")
            mapView.setSketchEditor(null)
            sketchToolbar.visibility = View.GONE
        }
    }

    /**
     * resetButtons clears the current geometry, so switching modes discards the unfinished sketch.
     */
    fun HomeFragment.createModePolyline() {
        resetButtons()
        sketchToolPolyline.isSelected = true
        sketchEditor.start(SketchCreationMode.POLYLINE)
    }

    fun HomeFragment.createModePolygon() {
        resetButtons()
        sketchToolPolygon.isSelected = true
        sketchEditor.start(SketchCreationMode.POLYGON)
    }

    fun HomeFragment.undo() {
        if (sketchEditor.canUndo()) {
            sketchEditor.undo()
        }
    }

    fun HomeFragment.redo() {
        if (sketchEditor.canRedo()) {
            sketchEditor.redo()
        }
    }

    /**
     * Clears the geometry as well as the selection state, so every mode switch starts from an
     * empty sketch.
     */
    fun HomeFragment.resetButtons() {
        sketchEditor.clearGeometry()

        sketchToolPolyline.isSelected = false
        sketchToolPolygon.isSelected = false
    }

    fun HomeFragment.clear() {
        sketchEditor.clearGeometry()
    }

    /**
     * Runs on each geometry change. Delete is enabled only when a non-empty geometry exists, and
     * an empty or null geometry blanks the info text.
     */
    fun HomeFragment.respondToGeomChanged() {
        sketchToolUndo.isEnabled = sketchEditor.canUndo()
        sketchToolRedo.isEnabled = sketchEditor.canRedo()
        sketchToolDel.isEnabled =
            sketchEditor.geometry != null && !sketchEditor.geometry!!.isEmpty
        if (sketchEditor.geometry != null && !sketchEditor.geometry!!.isEmpty) {
            //距离区域计算
            if (sketchEditor.sketchCreationMode === SketchCreationMode.POLYLINE) {
                // Only the first part's vertices count. Its length is the sum of the distances
                // between consecutive vertices, so a line of three points adds two segments.
                val points = (sketchEditor.geometry!! as Polyline).parts.get(0).points
                var i = 0
                var distance = 0.0
                var point: Point? = null
                val iterator = points.iterator()
                while (iterator.hasNext()) {
                    val temp = iterator.next()
                    // the first point has no predecessor to measure from
                    if (i != 0) {
                        distance += MapUtils.getDistance(point!!, temp)
                    }
                    i += 1
                    point = temp
                }
                sketchToolInfo.text = "长度：" + MapUtils.getDistanceStr(distance)
            } else {
                // Each vertex is converted to WGS84 before calcArea is called. A polygon with two
                // points or fewer skips the calculation and shows 面积：0.
                var x = ArrayList<Double>()
                var y = ArrayList<Double>()
                val points = (sketchEditor.geometry as Polygon).parts.get(0).points
                if (points.count() > 2) {
                    for (p in points) {
                        val wgs = MapUtils.getWG84Point(p)
                        x.add(wgs.x)
                        y.add(wgs.y)
                    }
                    val area = MapUtils.calcArea(x, y)
                    // Picks the unit from this value. For example, area 5,000,000 gives 5000,
                    // which is not above 10000, so it is shown in mu. Area 50,000,000 gives 50000,
                    // which is shown as 50.0 square kilometres with one decimal.
                    val quare = area / 1000
                    if (quare > 100000) {
                        sketchToolInfo.text =
                            "面积：" + MapUtils.format(quare / 1000, 2) + "平方公里"
                    } else if (quare > 10000) {
                        sketchToolInfo.text =
                            "面积：" + MapUtils.format(quare / 1000, 1) + "平方公里"
                    } else {
                        // Continuing the example, 5000 × 1.5 = 7500, which is shown as 7500.0 mu.
                        val mu = quare * 1.5
                        sketchToolInfo.text =
                            "面积：" + MapUtils.format(mu, 1) + "亩"
                    }
                } else {
                    sketchToolInfo.text = "面积：0"
                }
            }
        } else {
            sketchToolInfo.text = ""
        }
    }

    /**
     * Redraws only when the map scale differs from the value cached on the fragment. The work
     * happens only when the bounding viewpoint's geometry is exactly an Envelope.
     */
    fun HomeFragment.handleMapScale() {
        if (mapScale != mapView.mapScale) {
            mapScale = mapView.mapScale

            //显示比例尺
            val viewpoint = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)
            if (viewpoint != null && viewpoint.targetGeometry.javaClass == Envelope::class.java) {
                val envelope = viewpoint.targetGeometry as Envelope
                val p1 = MapUtils.getWG84Point(
                    Point(
                        envelope.xMin,
                        envelope.yMin,
                        envelope.spatialReference
                    )
                )
                val p2 = MapUtils.getWG84Point(
                    Point(
                        envelope.xMax,
                        envelope.yMin,
                        envelope.spatialReference
                    )
                )
                // Measures the bottom edge of the visible extent in WGS84 and takes a quarter of
                // it. That quarter is the ground distance the bar should cover across a quarter of
                // the screen width.
                val distance: Double = MapUtils.getDistance(p1, p2) / 4
                var scale = 0.0

                if (distance != 0.0) {
                    // Takes the first entry in SCALE_MATCH that is greater than the truncated
                    // distance. If none is greater, scale stays 0, and the bar gets zero width and
                    // shows 0 米.
                    for (match in HomeFragment.SCALE_MATCH) {
                        if (match > distance.toInt()) {
                            scale = match.toDouble()
                            break
                        }
                    }

                    val preference = ScreenUtils.getAppScreenWidth() / 4.0
                    // Stretches the bar so it represents the rounded scale value. For example,
                    // with a 1080 px screen the preference is 270. With a distance of 730 and a
                    // match of 1000, the rate is 270 × 1000 / 730 ≈ 369 px.
                    val rate = preference * scale / distance

                    val params = scaleView.layoutParams as ConstraintLayout.LayoutParams
                    params.width = rate.toInt()
                    scaleView.layoutParams = params
                    scaleView.requestLayout()

                    // Values of 1000 or more are shown as whole kilometres, for example 2000
                    // becomes 2 公里. Smaller values are shown in metres.
                    if (scale >= 1000) {
                        scaleText.text = "${(scale / 1000).toInt()} 公里"
                    } else {
                        scaleText.text = "${scale.toInt()} 米"
                    }
                }
            }
        }
    }
}
