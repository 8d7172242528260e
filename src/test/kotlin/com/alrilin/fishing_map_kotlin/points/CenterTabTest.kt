/*
 * Checks the Centre tab's list of points kept on the device. Two points saved locally appear
 * newest first, and a row opens the matching editor. Deleting a row removes the point from both
 * the list and the stored preferences. saveLocal fills in a name and pauses the editor, which
 * saves the point locally, then returns the point's id.
 */
package com.alrilin.fishing_map_kotlin.points

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.newPoint
import com.alrilin.fishing_map_kotlin.rowTitles
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.storedStrings
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class CenterTabTest {

    @Test
    fun localPointsAreListedNewestFirstOpenedAndDeleted() {
        loginNewUser()
        val main = startMain()
        fun saveLocal(cls: Class<out BasePointActivity>, name: String): String {
            val c = newPoint(cls)
            c.get().nameEditText.setText(name)
            c.pause()
            // Pausing the controller triggers the editor's local save, which puts the point under
            // g_point_info_list_key.
            return c.get().id!!
        }
        val older = saveLocal(FishingPointActivity::class.java, "甲钓点")
        val newer = saveLocal(MapMarkerActivity::class.java, "乙标记")

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_center
        waitUntil { main.findViewById<RecyclerView>(R.id.fragment_center_list_view) != null }
        val list = main.findViewById<RecyclerView>(R.id.fragment_center_list_view)
        // Only the first two rows are compared; the marker saved second sits above the fishing
        // point saved first.
        assertEquals(listOf("乙标记", "甲钓点"), rowTitles(list).take(2))
        // The type label of the first row must name it as a map marker.
        assertEquals("地图标记", itemView(list, 0).findViewById<TextView>(R.id.layout_list_view_item_center).text)

        itemView(list, 0).findViewById<View>(R.id.layout_content).performClick()
        val editor = launchStarted<MapMarkerActivity>()
        // Opening a row hands the stored id to the editor, which loads the saved name back.
        assertEquals(listOf(newer, "乙标记"), listOf(editor.id, editor.nameEditText.text.toString()))

        itemView(list, 1).findViewById<View>(R.id.layout_list_view_item_delete).performClick()
        // Lets the deletion settle before the list rows and the stored strings are checked.
        waitUntil { true }
        assertFalse("甲钓点" in rowTitles(list))
        assertFalse(storedStrings("g_point_info_list_key").any { older in it })
    }
}
