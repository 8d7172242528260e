/*
 * Shows a pull-to-refresh list of track share records loaded from the server, and lets the user
 * open a shared track on the map or delete a share record. onCreate wires the RecyclerView,
 * adapter and refresh layout, then starts an automatic refresh whose listener resets page and
 * calls getData. datas backs the adapter directly, so each change to it is followed by
 * notifyDataSetChanged. Row taps go to itemClicked and swipe-deletes go to del; both read the
 * RecodeTrackListShare stored as the row's obj.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackListShare
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIMapActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Page
import com.alrilin.fishing_map_kotlin.utils.Utils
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

import java.util.Date

class RecodeTrackShareLogActivity : RxAppCompatActivity() {
    /**
     * Built with dismissOnTouchOutside(false), so a tap outside cannot hide it while a delete
     * request runs.
     */
    lateinit var loadingPopupView: LoadingPopupView
    lateinit var recyclerView: RecyclerView
    var datas: MutableList<ListViewItem> = ArrayList<ListViewItem>() //ListView 数据源
    lateinit var adapter: ListViewItemAdapter  //List View 适配器

    /**
     * Paging state sent as JSON with each list request; null means the next getData starts with a
     * fresh Page.
     */
    var page: Page? = null
    var gson: Gson = JsonUtil.gson
    lateinit var refreshLayout : RefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recode_track_share_log)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()


        //绑定List View
        recyclerView = findViewById(R.id.activity_recode_track_share_log_list)

        //使用线性布局管理器
        recyclerView.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)

        adapter = ListViewItemAdapter(this,recyclerView, datas)
            .setOnClickListener { position, item ->
                Log.i(TAG, "item的点击事件$position")
                itemClicked(item.obj as RecodeTrackListShare)
            }
        adapter.setOnDelClickListener { position, item ->
            Log.i(TAG, "测滑删除:$position")
            del(position, item.obj as RecodeTrackListShare)
        }


        recyclerView.adapter = adapter



        //下拉刷新功能
        refreshLayout = findViewById<View>(R.id.activity_recode_track_share_log_refreshLayout) as RefreshLayout
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        // Each pull-down resets page to null, so the reload starts from a new Page instead of the
        // next page number.
        refreshLayout.setOnRefreshListener {
            page = null
            getData()
        }
        refreshLayout.autoRefresh()

    }

    fun itemClicked(recodeTrackListShare: RecodeTrackListShare) {
        //判断一下存不存在
       val exists = G.G_RECODE_TRACK_LIST_HI.any { it.id == recodeTrackListShare.recodeTrackID }
        if (exists){
            val iMapIntent = Intent(this, RecodeTrackHIMapActivity::class.java)
            iMapIntent.putExtra("id", recodeTrackListShare.recodeTrackID) //传递一个ID 到地图
            startActivity(iMapIntent)
        }else{
            ToastUtils.showLong("轨迹不存在")
        }

    }

    private fun del(position: Int, item: RecodeTrackListShare) {
        XPopup.Builder(this).asConfirm("提示", "是否删除当前选中记录？") {
            // The request body is a JSON array holding one map with the record's id; a null id
            // throws here, after the user has already confirmed.
            val params = mutableListOf(GMap<String, Any>().add("id", item.id!!))

            loadingPopupView.show()
            SR().setActivity(this)
                .getApi(ApiClient.instance.service.recodeTrackShareDelete(gson.toJson(params))) {
                    loadingPopupView.dismiss()
                    if(it.isSuccess){
                        // position is the index reported by the swipe-delete listener; the row is
                        // removed locally only after the server reports success, and a failure
                        // leaves the list unchanged.
                        datas.removeAt(position)
                        adapter.notifyDataSetChanged()
                    } else {
                        Msg.show(this, it.msg ?: "错误")
                    }
                }
        }.show()
    }


    private fun getData() {
        // After a reset this creates a default Page; any later call without a reset sends pageNo +
        // 1, e.g. pageNo 1 becomes 2.
        if(page == null){
            page = Page()
        }else{
            page!!.pageNo = page!!.pageNo + 1
        }


        SR().setActivity(this)
            .getApi(ApiClient.instance.service.recodeTrackShareLogPageList(gson.toJson(page))) {
                if (it.isSuccess) {
                    refreshLayout.finishRefresh()
                    // Cleared before this response's rows are added, so the list shows only the
                    // rows of the latest successful response.
                    datas.clear()
                    if(it.data != null) {
                        if (it.data!!.isNotEmpty()) {
                            // it.data is turned back into JSON and parsed with a TypeToken, so
                            // each element becomes a typed RecodeTrackListShare.
                            val d: MutableList<RecodeTrackListShare> = gson.fromJson(
                                gson.toJson(it.data),
                                object : TypeToken<MutableList<RecodeTrackListShare?>?>() {}.type
                            )

                            for(r in d){
                                val s = "${r.recodeTrackName}-${r.toMobilePhone}"
                                val time = TimeUtils.date2String(r.crDate)
                                // 剩余->到期时间
                                val to = r.endDate!!
                                // endDate must be non-null; while it is later than now, the third
                                // text shows the remaining span from Utils.getDatePoor, otherwise
                                // the expired marker.
                                val remain = if (to > Date()) {
                                    // 有剩余时间
                                    "  (剩余${Utils.getDatePoor(to, Date())})"
                                } else {
                                    "（已过期）"
                                }
                                val item = ListViewItem(s, time, remain, r)
                                datas.add(item)
                            }

                            //判断是否操作容量
                            page!!.rowCount = it.page?.rowCount ?: 0
                            Log.i("PointShareLogActivity", "rowCount:${page!!.rowCount}")
                            // Load-more is disabled once the server's rowCount equals the rows
                            // shown, e.g. rowCount 5 with 5 rows; a missing it.page gives rowCount
                            // 0.
                            if( page!!.rowCount == datas.size){
                                refreshLayout.setEnableLoadMore(false)
                            }

                        }
                    }
                    // Runs on every success, including null or empty data, so a cleared list is
                    // redrawn as empty.
                    adapter.notifyDataSetChanged()
                } else {
                    // The refresh indicator is stopped on failure too; the previous rows stay, and
                    // the server message is shown in a toast.
                    refreshLayout.finishRefresh()
                    ToastUtils.showLong(it.msg)
                }
        }
    }






    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 在这里处理返回按钮的点击事件
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val TAG = "RecodeTrackShareLogActivity"
    }
}
