/*
 * Shows the history track records from G.G_RECODE_TRACK_LIST_HI as a list, newest first, where a
 * row can be opened on a map or swiped to delete. onCreate wires up the RecyclerView, the adapter,
 * pull-to-refresh and a local broadcast receiver. Each of these paths ends by rebuilding dataList
 * through getData and then notifying the adapter. A delete is confirmed in a popup, may call the
 * server, then removes the record from the shared global list and broadcasts
 * "recode_track_list_del". The receiver registered in onCreate is unregistered in onDestroy.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.view.ListViewItem
import com.alrilin.fishing_map_kotlin.view.ListViewItemAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

/**
 * 历史轨迹列表Activity
 */
class RecodeTrackHIListViewActivity : RxAppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var refreshLayout: RefreshLayout
    lateinit var adapter: ListViewItemAdapter
    /**
     * The same list instance is given to the adapter, so getData clears and refills it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    var dataList: MutableList<ListViewItem> = ArrayList()

    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Built once here and reused for every server delete; dismissOnTouchOutside(false) stops the
     * user from closing it while the request runs.
     */
    lateinit var loadingPopupView: LoadingPopupView

    companion object {
        private const val TAG = "RecodeTrackHIListViewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recode_track_h_i_list_view)

        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()

        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true) // 左上角添加返回按钮
        }
        actionBar?.setHomeButtonEnabled(true) //设置返回键可用

        recyclerView = findViewById(R.id.activity_recode_track_hi_list)
        val layoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // 获取信息
        getData()

        //添加适配器
        adapter = ListViewItemAdapter(this, recyclerView, dataList)
            .setOnClickListener { position, data ->
                val intent = Intent(this@RecodeTrackHIListViewActivity, RecodeTrackHIMapActivity::class.java)
                // The cast relies on getData storing a RecodeTrackList as each item's obj; the map
                // screen receives the record's id under the "id" extra.
                intent.putExtra("id", (data.obj as RecodeTrackList).id)
                this@RecodeTrackHIListViewActivity.startActivity(intent)
            }
        adapter.setOnDelClickListener { position: Int, data: ListViewItem ->
            Log.i(TAG, "测滑删除:$position")
            del(position, data)
        }
        recyclerView.adapter = adapter

        // 下拉刷新
        refreshLayout = findViewById<View>(R.id.activity_recode_track_hi_refreshLayout) as RefreshLayout
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        // Refresh only rebuilds from the in-memory global list and makes no request, so the
        // refresh can be finished straight away.
        refreshLayout.setOnRefreshListener { refreshlayout ->
            getData()
            adapter.notifyDataSetChanged()
            refreshlayout.finishRefresh()
        }
        // 下拉刷新结束

        //自定义广播 轨迹删除
        localBroadcastManager = LocalBroadcastManager.getInstance(this)

        // Listens for "recode_track_map_del", which is not the "recode_track_list_del" action sent
        // by deleteHIList, so this screen does not react to its own deletes.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "收到RECODE_TRACK_CHANGED广播")
                getData()
                adapter.notifyDataSetChanged()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("recode_track_map_del")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

    }

    /**
     * Works on a copy of the global list, so the descending sort by crDate leaves the shared
     * list's order untouched. The detail text joins the non-empty continuousTime, distance and
     * address with spaces, for example "01:20" and "3.5km" with an empty address give "01:20
     * 3.5km".
     */
    fun getData() {
        dataList.clear()
        val tempList = ArrayList<RecodeTrackList>()
        tempList.addAll(G.G_RECODE_TRACK_LIST_HI)
        if (tempList.size > 1) {
            tempList.sortByDescending { it.crDate }
        }
        if (tempList.size > 0) {
            for (list in tempList) { //填充数据
                var detail = ""
                if (!Utils.isEmpty(list.continuousTime))
                    detail = "${list.continuousTime}"
                if (!Utils.isEmpty(list.distance))
                    detail = "$detail ${list.distance}"
                if (!Utils.isEmpty(list.address))
                    detail = "$detail ${list.address}"
                // Shown to minute precision, for example "2021-05-03 14:07".
                val crDateStr = TimeUtils.date2String(list.crDate, "yyyy-MM-dd HH:mm")
                dataList.add(ListViewItem(list.name, crDateStr, detail, list))
            }
        }
    }

    /**
     * Returns before any popup when the record has no id, so the !! on the next line cannot fail.
     */
    fun del(position: Int, data: ListViewItem) {
        val list: RecodeTrackList =  data.obj as RecodeTrackList
        if (Utils.isEmpty(list.id)) {
            Msg.show(this, "无效的数据")
            return
        }
        val id = list.id!!

        XPopup.Builder(this).asConfirm(
            "提示", "是否删除当前选中的轨迹记录"
        ) {
            // 未上传的记录只删本地，其余先请求服务端删除
            if (!Utils.isEmpty(list.updateState) && list.updateState != "1") {
                // Reached when updateState is non-empty and not "1"; the record is removed locally
                // with no request.
                deleteHIList(id)
            } else {
                // An empty updateState or "1" goes to the server first, and the loading popup
                // stays up until the callback runs.
                loadingPopupView.show()
                SR().setActivity(this).getApi(
                    ApiClient.instance
                        .service.recodeTrackListDelete(id)
                ) {
                    loadingPopupView.dismiss()
                    // DATA_NOT_EXISTS counts as success; on any other error the message is shown,
                    // yet the local record is still removed, so both outcomes end in deleteHIList.
                    if (it.isSuccess || it.code == ResultCode.DATA_NOT_EXISTS) {
                        deleteHIList(id)
                    } else {
                        Msg.show(this, it.msg ?: "删除发生错误")
                        deleteHIList(id)
                    }
                }
            }
        }.show()
    }

    /**
     * Stops at the first record with a matching id right after removing it, so iteration never
     * continues over the changed list. The broadcast is sent only when a match is found, but the
     * list is rebuilt either way.
     */
    fun deleteHIList(id: String) {
        for (list in G.G_RECODE_TRACK_LIST_HI) {
            if (list.id == id) {
                G.G_RECODE_TRACK_LIST_HI.remove(list)
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("recode_track_list_del"))
                break
            }
        }
        getData()
        adapter.notifyDataSetChanged()
    }

    // 左上角返回按钮默认为退出当前Activity
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home (up) button is handled here; every other item falls through to the default
        // handling.
        when (item.itemId) {
            android.R.id.home // 后退按钮ID：android.R.id.home
            -> {
                finish() //销毁当前activity
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

}
