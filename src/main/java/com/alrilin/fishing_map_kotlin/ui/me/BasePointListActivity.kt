/*
 * Shows the current user's points of one PointType in a pull-to-refresh list and is meant to be
 * subclassed. A subclass sets `type` and calls initView once its layout holds the list and refresh
 * views. A refresh or load-more calls getData, which asks PointInfoManager for a page, fills the
 * shared `datas` list and notifies the adapter. Tapping a row opens a detail screen chosen by
 * `type`, and a swipe-delete goes through del. A local broadcast with action "points_list_changed"
 * triggers a reload, and onDestroy unregisters that receiver.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.manager.PointInfoManager
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.delGraphic
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Page
import com.alrilin.fishing_map_kotlin.view.ListViewItem
import com.alrilin.fishing_map_kotlin.view.ListViewItemAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

abstract class BasePointListActivity : RxAppCompatActivity() {

    companion object{
        private const val TAG = "BasePointListActivity"
    }

    /**
     * Lateinit, so it must be assigned before getData, del or a row click reads it, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    lateinit var type: PointType

    lateinit var mContext:Context

    lateinit var pointInfoManager: PointInfoManager

    /**
     * The adapter is built on this same list, so getData and del change it in place and then call
     * notifyDataSetChanged.
     */
    var datas = mutableListOf<ListViewItem>()
    lateinit var adapter: ListViewItemAdapter

    /**
     * Replaced on every getData call, and the manager's callback reads rowCount from it.
     */
    var page = Page()

    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    lateinit var recyclerView: RecyclerView
    lateinit var loadingPopupView: LoadingPopupView
    lateinit var refreshLayout: RefreshLayout

    fun initView(){
        mContext = this
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        pointInfoManager = PointInfoManager(this)

        recyclerView = findViewById(R.id.activity_point_list_list)
        // Touching outside cannot dismiss this loading popup, so the screen stays blocked until
        // del's callback dismisses it.
        loadingPopupView = XPopup.Builder(mContext)
            .dismissOnTouchOutside(false)
            .asLoading()
        recyclerView.layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        // The click handler casts each row's obj to PointInfo. FISHING_POINT opens
        // FishingPointActivity, FISHING_POINT_INFO opens FishingPointInfoActivity and any other
        // type opens MapMarkerActivity, each with the point id and isLocal set to false.
        adapter = ListViewItemAdapter(mContext, recyclerView, datas)
            .setOnClickListener { idx, item ->
                Log.i(TAG, "" + idx)
                val pointInfo = item.obj as PointInfo
                val intent: Intent
                if(type == PointType.FISHING_POINT){
                    intent = Intent(mContext, FishingPointActivity::class.java)
                }else if (type == PointType.FISHING_POINT_INFO){
                    intent = Intent(mContext, FishingPointInfoActivity::class.java)
                }else{
                    intent = Intent(mContext, MapMarkerActivity::class.java)
                }
                intent.putExtra("id", pointInfo.pointInfoMain.id)
                intent.putExtra("isLocal", false)
                startActivity(intent)
            }
        adapter.setOnDelClickListener { idx, item ->
                Log.i(TAG, "测滑删除:${idx}")

                // The index is the row position at swipe time, and del later removes that same
                // position from datas.
                del(idx, item.obj as PointInfo)

            }
        recyclerView.adapter = adapter

        refreshLayout = findViewById<View>(R.id.activity_point_list_refresh) as RefreshLayout
        refreshLayout.setRefreshHeader(ClassicsHeader(mContext))
        refreshLayout.setRefreshFooter(ClassicsFooter(mContext))
        refreshLayout.setOnRefreshListener {
            getData()
        }
        // page still holds the last requested number, so after loading page 2 this asks for page
        // 3.
        refreshLayout.setOnLoadMoreListener { getData(page.pageNo + 1) }
        // The first load starts here, through the refresh listener, which calls getData with page
        // 1.
        refreshLayout.autoRefresh()

        //注册广播
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext)
        // The filter holds only "points_list_changed", so only that action causes a reload.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refreshLayout.autoRefresh()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("points_list_changed")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * 删除钓点
     */
    fun del(index:Int, item: PointInfo){
        // The delete runs only after the user confirms. On success the row leaves the list, and
        // the map marker is removed when the main activity and its home fragment exist. On failure
        // the server message is shown, or "错误" if it is null.
        XPopup.Builder(this)
            .asConfirm("提示", "是否删除当前选中记录？") {
                loadingPopupView.show()
                pointInfoManager.del(item, type){
                    loadingPopupView.dismiss()
                    if (it.isSuccess) {
                        datas.removeAt(index)
                        adapter.notifyDataSetChanged()

                        //删除地图上的标注
                        GApplication.mainActivity?.homeFragment?.let {fragment ->
                            fragment.delGraphic(item.pointInfoMain.id)
                        }
                    } else {
                        Msg.show(this, it.msg?:"错误")
                    }
                }
            }.show()
    }

    /**
     * 获取钓点数据
     */
    fun getData(pageNo: Int = 1){
        // A new Page on each refresh means the reload starts over; load more asks the next page.
        // rowCount is read from it only after the callback.
        page = Page().apply { this.pageNo = pageNo }
        pointInfoManager.getCurrentUserPointInfo(page, type){
            // Both finishes are called because the callback cannot tell whether a refresh or a
            // load-more started it.
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            // Page 1 replaces the list, and any later page appends to it.
            if (pageNo == 1) datas.clear()
            for(item in it){
                datas.add(item.cast2ListViewItem())
            }

            Log.i(TAG, "rowCount:${page.rowCount}")

            // Load-more follows whether rows are left: off once every row is loaded, e.g. rowCount
            // 12 with 12 items, and on again after a refresh back to page 1.
            refreshLayout.setEnableLoadMore(page.rowCount != datas.size)

            adapter.notifyDataSetChanged()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // 返回上一个页面
                finish()
                return true
            }
        }
        // Menu items other than home go to the default handling.
        return super.onOptionsItemSelected(item)
    }


    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registerReceiver call in initView, which must have run because both
        // fields are lateinit.
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
