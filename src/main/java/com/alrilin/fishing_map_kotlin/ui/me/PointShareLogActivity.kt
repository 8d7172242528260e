/*
 * Shows the user's point share records in a refreshable list fetched from the server. Tapping a
 * row opens the shared point's detail screen, and the delete action removes the record after a
 * confirmation. onCreate wires the adapter to the `datas` list, then autoRefresh fires the refresh
 * listener, which resets `page` and calls getData. getData rebuilds `datas` from the response. del
 * removes one entry by its adapter index once the server reports success. Both requests go through
 * SR bound to this activity.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointShare
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Page
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.ListViewItem
import com.alrilin.fishing_map_kotlin.view.ListViewItemAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class PointShareLogActivity : RxAppCompatActivity() {

    companion object {
        const val TAG = "PointShareLogActivity"
    }

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ListViewItemAdapter
    lateinit var refreshLayout: RefreshLayout
    lateinit var loadingPopupView: LoadingPopupView
    /**
     * Null means the next getData starts from a fresh Page. Non-null means the next call advances
     * pageNo by one.
     */
    var page: Page? = null
    /**
     * This list instance is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged, never reassigned.
     */
    var datas: MutableList<ListViewItem> = ArrayList()
    var gson: Gson = JsonUtil.gson

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_share_log)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // Built once and reused for every delete. Touching outside cannot dismiss it, so it stays
        // up until the request callback dismisses it.
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()

        recyclerView = findViewById(R.id.activity_point_share_log_list)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The cast holds because getData stores the PointShare itself as each row's obj.
        adapter = ListViewItemAdapter(this, recyclerView, datas).setOnClickListener { index, item ->
            Log.i(TAG, "item的点击事件" + index)
            this.itemClicked(item.obj as PointShare)
        }
        adapter.setOnDelClickListener { index: Int, item: ListViewItem ->
            Log.i(TAG, "测滑删除:$index")
            this.del(index, item.obj as PointShare)
        }

        recyclerView.adapter = adapter

        refreshLayout = findViewById(R.id.activity_point_share_log_refresh)
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        // Pull-to-refresh clears `page` so the request starts again from Page defaults.
        refreshLayout.setOnRefreshListener {
            page = null
            getData()
        }
        // Fires the refresh listener above, which performs the initial load.
        refreshLayout.autoRefresh()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Does nothing unless both id and type are set. Types outside the three handled PointType
     * values open no screen.
     */
    private fun itemClicked(pointShare: PointShare) {
        if (pointShare.id != null && pointShare.type != null) {
            var pointType = PointType.fromStr(pointShare.type)
            var intent: Intent? = null
            if (pointType == PointType.FISHING_POINT) {
                intent = Intent(this, FishingPointActivity::class.java)
            } else if (pointType == PointType.FISHING_POINT_INFO) {
                intent = Intent(this, FishingPointInfoActivity::class.java)
            } else if (pointType == PointType.MAP_MARKER) {
                intent = Intent(this, MapMarkerActivity::class.java)
            }

            if (intent != null) {
                // The target screen gets the shared point's pointID, not this share record's id,
                // along with isLocal set to false.
                intent.putExtra("id", pointShare.pointID)
                intent.putExtra("isLocal", false)
                this.startActivity(intent)
            }
        }
    }

    /**
     * 删除
     * index 从0开始
     */
    fun del(index: Int, item: PointShare) {
        // The request body is a JSON array holding one map whose "id" is the share record id.
        // item.id!! throws if that id is null.
        XPopup.Builder(this).asConfirm("提示", "是否删除当前选中记录？", {
            val list = mutableListOf(GMap<String, String>().add("id", item.id!!))
            loadingPopupView.show()
            SR().setActivity(this)
                .getApi(ApiClient.instance.service.pointShareLogDelete(gson.toJson(list))) {
                    loadingPopupView.dismiss()
                    if (it.isSuccess) {
                        // `index` is the row position captured when the delete was tapped, and it
                        // must still point at the same entry when this callback runs.
                        datas.removeAt(index)
                        adapter.notifyDataSetChanged()
                    } else {
                        Msg.show(this, it.msg ?: "错误")
                    }
                }
        }).show()
    }


    /**
     * Every successful response replaces `datas` rather than appending to it.
     */
    fun getData() {
        if (page == null) {
            page = Page()
        } else {
            page!!.pageNo = page!!.pageNo + 1
        }
        SR().setActivity(this)
            .getApi(ApiClient.instance.service.pointShareLogPageList(gson.toJson(page))) {
                if (it.isSuccess) {
                    refreshLayout.finishRefresh()
                    datas.clear()
                    if (it.data != null && it.data?.isNotEmpty() == true) {
                        // Converts whatever structure it.data holds into typed PointShare objects
                        // by serialising it to JSON and parsing it back as List<PointShare>.
                        val myType = object : TypeToken<List<PointShare>>() {}.type
                        val pointShareList = gson.fromJson<List<PointShare>>(gson.toJson(it.data), myType)
                        // Each row's title is "pointName-toMobilePhone", the second text is crDate
                        // formatted by TimeUtils' default pattern, the body is getInfo(false), and
                        // the center text is the type name.
                        pointShareList.forEach { e ->
                            datas.add(ListViewItem("${e.pointName}-${e.toMobilePhone}", TimeUtils.date2String(e.crDate), e.getInfo(false), e).also { item -> item.center = e.getTypeName() })
                        }
                        // A response without page info gives rowCount 0.
                        page!!.rowCount = it.page?.rowCount ?: 0
                        Log.i(TAG, "rowCount:" + page!!.rowCount)
                        // For example, rowCount 12 with 12 rows received disables load-more.
                        // rowCount 25 with 10 rows leaves it unchanged.
                        if (page!!.rowCount == datas.size) {
                            refreshLayout.setEnableLoadMore(false)
                        }
                    }
                    // Also runs when the response has no rows, so the cleared list is shown empty.
                    adapter.notifyDataSetChanged()
                } else {
                    // On failure `datas` is left untouched, so the rows already on screen remain
                    // while the message is shown.
                    refreshLayout.finishRefresh()
                    ToastUtils.showLong(it.msg)
                }
            }
    }
}
