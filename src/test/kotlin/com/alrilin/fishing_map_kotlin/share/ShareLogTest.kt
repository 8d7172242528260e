/*
 * Covers the sender's two share-log screens reached from the Me tab, one for points and one for
 * tracks. openLog selects the Me tab, opens a row and waits until the log list shows one row.
 * deleteFirst removes that row through its dialog, and sent asks the server directly how many
 * shares are still listed. The test also breaks the automatic re-login during a pull-down to check
 * that a failed request still ends the refresh. It then restores the stored password before
 * deleting.
 */
package com.alrilin.fishing_map_kotlin.share

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.Api
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.PASSWORD
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmLatest
import com.alrilin.fishing_map_kotlin.itemView
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.refuseTheAutomaticLogin
import com.alrilin.fishing_map_kotlin.register
import com.alrilin.fishing_map_kotlin.rowTitles
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.track.offlineTrack
import com.alrilin.fishing_map_kotlin.ui.me.PointShareLogActivity
import com.alrilin.fishing_map_kotlin.ui.me.RecodeTrackShareLogActivity
import com.alrilin.fishing_map_kotlin.utils.Page
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.alrilin.fishing_map_kotlin.waitUntilWithClock
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obriro.x.util.ResultVO
import com.scwang.smart.refresh.layout.constant.RefreshState
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class ShareLogTest {
    /** Opens a row of the Me tab; returns the list of the log screen it starts, once loaded. */
    private inline fun <reified T : Activity> openLog(main: MainActivity, rowId: Int, listId: Int): RecyclerView {
        // Selecting the Me tab creates its rows, which the wait below needs before it can click
        // one.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        waitUntil { main.findViewById<View>(rowId) != null }
        main.findViewById<View>(rowId).performClick()
        val log = launchStarted<T>()
        val list = log.findViewById<RecyclerView>(listId)
        // Each log is expected to hold exactly the one share made by the test.
        waitUntilWithClock { list.adapter!!.itemCount == 1 }
        return list
    }

    /** How many shares of a kind the server still lists for the sender, as the log screens ask. */
    private fun sent(log: Api.(String) -> Observable<ResultVO>): Int =
        ApiClient.instance.service.log(JsonUtil.gson.toJson(Page())).blockingFirst().data?.size ?: 0

    /**
     * Deletes row 0 through its delete button and the confirmation dialog, then waits for the list
     * to empty; callers use it on lists holding a single row.
     */
    private fun deleteFirst(list: RecyclerView) {
        itemView(list, 0).findViewById<View>(R.id.layout_list_view_item_delete).performClick()
        confirmLatest()
        waitUntil { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun theSendersShareLogsListAndDeleteShares() {
        // The receiver account is registered first, then a new sender logs in, so the shares below
        // go from the sender to that receiver.
        val receiver = register()
        val phone = loginNewUser()
        val track = offlineTrack("湖边轨迹", 121.0 to 31.0, 121.01 to 31.0)
        val main = startMain()
        sharePoint("大坝钓点", receiver)
        shareTrack(track, receiver)

        val points = openLog<PointShareLogActivity>(main, R.id.fragment_me_fish_share, R.id.activity_point_share_log_list)
        // A log row is titled with the shared name, a dash and the receiver's phone.
        assertEquals(listOf("大坝钓点-$receiver"), rowTitles(points))
        // a pull-down whose request fails (the session timed out, the stored password no longer valid) ends its refresh
        val refresh = (points.context as PointShareLogActivity).refreshLayout
        // The stored credentials for this phone can no longer log in again on their own, so the
        // refresh request fails.
        refuseTheAutomaticLogin(phone)
        refresh.autoRefresh()
        // The failure shows the login error as a toast, awaited by its message text.
        waitUntilWithClock { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text == "密码错误" }
        // Even though the request failed, the layout must return to idle, or later pulls would not
        // start.
        waitUntilWithClock { refresh.state == RefreshState.None }
        // The stored password is put back so the delete request below can log in again.
        SpHelper.put("password", PASSWORD)
        deleteFirst(points)
        // After the delete, the server lists no point shares for the sender.
        assertEquals(0, sent { pointShareLogPageList(it) })

        val tracks = openLog<RecodeTrackShareLogActivity>(main, R.id.fragment_me_recode_tracker_share, R.id.activity_recode_track_share_log_list)
        assertEquals(listOf("湖边轨迹-$receiver"), rowTitles(tracks))
        deleteFirst(tracks)
        // The track log is checked the same way against its own server list.
        assertEquals(0, sent { recodeTrackShareLogPageList(it) })
    }
}
