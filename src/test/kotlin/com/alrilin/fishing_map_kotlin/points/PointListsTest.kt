/*
 * Checks the fishing-point list screen against twelve points created on the server with increasing
 * creation times. Rows come newest first, ten per page: a pull-up loads the remaining two, and a
 * pull-down starts again at page one. The test then opens a row's editor and deletes a row, which
 * removes its marker from the home map and leaves it out of a refreshed list. loaded waits both
 * for the expected rows and for the refresh layout to return to idle, since a new pull starts only
 * from there.
 */
package com.alrilin.fishing_map_kotlin.points

import android.view.View
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.serverPoint
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointListActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.waitUntilWithClock
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppRunner::class)
class PointListsTest {

    @Test
    fun fishingPointListPagesRefreshesOpensAndDeletes() {
        loginNewUser()
        // The names and minutes count 01 to 12, so 钓点12 has the latest creation time and heads the
        // newest-first list.
        val ids = (1..12).map {
            serverPoint("fishingPoint", "钓点%02d".format(it), "120.$it", "30.1", "crDate" to "2024-01-01 10:%02d:00".format(it))
        }
        val main = startMain()
        // The home map draws markers for all points; waiting for the last one means the server
        // data is there before the list screen asks for it.
        waitUntil { ids.last() in mapMarkerIds(main) }
        val list = Robolectric.buildActivity(FishingPointListActivity::class.java).setup().get()
        fun titles() = list.datas.map { it.title }
        // the pull gestures start only when the layout is idle again
        fun loaded(done: () -> Boolean) = waitUntilWithClock { done() && list.refreshLayout.state == RefreshState.None }
        // The first page holds 10 of the 12 rows, starting with the newest.
        loaded { list.datas.size == 10 }
        assertEquals("钓点12", titles().first())
        // pulling up asks page 2: the two oldest follow
        list.refreshLayout.autoLoadMore()
        loaded { list.datas.size == 12 }
        // Page 2 holds the two oldest, 钓点02 then 钓点01.
        assertEquals(listOf("钓点02", "钓点01"), titles().takeLast(2))
        // pulling down starts over at page 1, and pulling up loads page 2 again
        list.refreshLayout.autoRefresh()
        // A refresh replaces the rows with page 1, so the count drops back to 10 rather than
        // staying at 12.
        loaded { list.datas.size == 10 }
        list.refreshLayout.autoLoadMore()
        loaded { list.datas.size == 12 }

        itemView(list.recyclerView, 0).findViewById<View>(R.id.layout_content).performClick()
        // Clicking a row's content opens the point editor, which loads the point after it starts.
        val editor = launchStarted<FishingPointActivity>()
        waitUntil { editor.nameEditText.text.toString() == "钓点12" }

        itemView(list.recyclerView, 0).findViewById<View>(R.id.layout_list_view_item_delete).performClick()
        confirmLatest()
        waitUntil { list.datas.size == 11 }
        // Deleting from the list also removes the point's marker from the home map.
        assertFalse(ids.last() in mapMarkerIds(main))
        list.refreshLayout.autoRefresh()
        // After the refresh the newest left is 钓点11, and 钓点12 is gone from the server's pages.
        waitUntilWithClock { titles().first() == "钓点11" }
        assertFalse("钓点12" in titles())
    }
}
