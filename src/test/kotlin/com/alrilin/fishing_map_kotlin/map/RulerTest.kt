/*
 * Exercises the map ruler. The toolbar opens in polyline mode, each tap adds a vertex, and the
 * info text shows the resulting length or area. Undo and redo step through the vertices, and done
 * closes the toolbar and removes the map's sketch editor. The map is fixed at 25 m a pixel around
 * (0, 0), so any tap distance becomes metres by multiplying its pixels by 25.
 */
package com.alrilin.fishing_map_kotlin.map

import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class RulerTest {

    @Test
    fun rulerMeasuresLengthAndArea() {
        loginNewUser()
        val home = startMain().homeFragment!!
        val root = home.root
        val mv = home.mapView
        // centred on (0, 0), 25 m a pixel: near the equator a Web Mercator metre is a ground metre
        mv.showAt(0.0, 0.0, 25.0)
        val button = { id: Int -> root.findViewById<View>(id).performClick() }
        val info = root.findViewById<TextView>(R.id.point_line_polygon_toolbar_info)
        val text = { info.text.toString() }

        button(R.id.home_map_ruler)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.point_line_polygon_toolbar).visibility)
        assertTrue(root.findViewById<View>(R.id.point_line_polygon_toolbar_polyline).isSelected)
        // Row 179 is the vertical middle of the view, so these taps lie on the equator.
        tap(mv, 60f, 179f)
        tap(mv, 260f, 179f)                 // 200 px east along the equator: 5000 m
        assertEquals("长度：5.00公里", text())
        tap(mv, 260f, 29f)                  // 150 px north: 3750 m more
        assertEquals("长度：8.75公里", text())
        button(R.id.point_line_polygon_toolbar_undo)
        assertEquals("长度：5.00公里", text())
        button(R.id.point_line_polygon_toolbar_redo)
        assertEquals("长度：8.75公里", text())
        button(R.id.point_line_polygon_toolbar_del)
        assertEquals("", text())

        button(R.id.point_line_polygon_toolbar_polygon)
        // Each side is 200 px, or 5000 m, so the closed square covers 25 km²; undo drops the last
        // corner and leaves a right triangle of half that area.
        for ((x, y) in listOf(60f to 79f, 260f to 79f, 260f to 279f, 60f to 279f)) tap(mv, x, y)
        assertEquals("面积：25.0平方公里", text())  // a 5 km square
        button(R.id.point_line_polygon_toolbar_undo)
        assertEquals("面积：12.5平方公里", text())  // half of it
        button(R.id.point_line_polygon_toolbar_del)
        // Two points 10 px, or 250 m, apart enclose nothing, so the area reads 0 until the third
        // tap.
        tap(mv, 160f, 179f)
        tap(mv, 170f, 179f)
        assertEquals("面积：0", text())
        tap(mv, 170f, 169f)                 // legs of 250 m: 31250 m² = 46.875 亩
        assertEquals("面积：46.9亩", text())

        button(R.id.point_line_polygon_toolbar_done)
        assertEquals(View.GONE, root.findViewById<View>(R.id.point_line_polygon_toolbar).visibility)
        assertNull(mv.sketchEditor)
    }
}
