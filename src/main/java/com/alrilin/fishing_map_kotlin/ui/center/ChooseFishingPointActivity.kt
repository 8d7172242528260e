/*
 * Lets the user pick a fishing point near a given longitude and latitude and returns the point's
 * id and name to the caller. onCreate reads both coordinates from the intent, binds the list view
 * to an adapter over the shared datas list, and starts a pull-to-refresh that calls getData.
 * getData empties datas, requests fishing-point entries for those coordinates, fills datas from
 * the returned maps and notifies the adapter. Tapping a row sets the result and finishes. A local
 * broadcast named points_list_changed starts a new refresh, and onDestroy unregisters that
 * receiver.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.lxj.xpopup.XPopup
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class ChooseFishingPointActivity : RxAppCompatActivity() {
    /**
     * The adapter wraps this same list. getData changes it in place, and the rows only update
     * after notifyDataSetChanged.
     */
    var datas: MutableList<ChooseFishingPointItem> = ArrayList()
    lateinit var listView: ListView
    lateinit var refreshLayout: RefreshLayout
    lateinit var adapter: ChooseFishingPointAdapter
    /**
     * Set in onCreate from the intent extras, or an empty string when an extra is missing. getData
     * sends it to the server and the add menu passes it to FishingPointActivity.
     */
    lateinit var longitude: String
    lateinit var latitude: String
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    companion object {
        private const val TAG = "ChooseFishingPointActivity"
        /**
         * RETURN_ID and RETURN_NAME are the keys of the result intent. LONGITUDE and LATITUDE are
         * read from the launching intent and passed on when adding a point.
         */
        const val RETURN_ID = "returnID"
        const val RETURN_NAME = "returnName"
        const val LONGITUDE = "longitude"
        const val LATITUDE = "latitude"
    }

    /**
     * One list row, filled from a server map. isSelected only sets the row's check box, and
     * nothing in this class sets it to true.
     */
    class ChooseFishingPointItem {
        var isSelected = false
        var id: String? = ""
        var title: String? = ""
        var detail: String? = ""
        var crDate: String? = ""
    }

    /**
     * Stored in the row view's tag so that a recycled row skips the findViewById lookups.
     */
    class ChooseViewHolder {
        lateinit var title: TextView
        lateinit var detail: TextView
        lateinit var crDate: TextView
        lateinit var checkBox: CheckBox
    }

    class ChooseFishingPointAdapter(
        context: Context,
        list: MutableList<ChooseFishingPointItem>,
    ) : ArrayAdapter<ChooseFishingPointItem>(context, 0, list) {

        /**
         * Reuses convertView when one is given; otherwise it inflates the row layout and stores a
         * new holder in its tag. In both cases every field is rebound from the item, so a recycled
         * row never keeps the previous item's text or check state.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            var view: View
            var holder: ChooseViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(
                    R.layout.layout_choose_fishing_point_item, parent, false
                )
                holder = ChooseViewHolder()
                holder.title = view.findViewById(R.id.choose_fishing_point_item_title)
                holder.detail = view.findViewById(R.id.choose_fishing_point_item_detail)
                holder.crDate = view.findViewById(R.id.choose_fishing_point_item_date)
                holder.checkBox = view.findViewById(R.id.choose_fishing_point_item_check_box)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ChooseViewHolder
            }
            holder.title.text = item!!.title
            holder.detail.text = item.detail
            holder.crDate.text = item.crDate
            holder.checkBox.isChecked = item.isSelected
            return view
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_fishing_point)
        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // If either coordinate is missing or empty, a confirm dialog with no cancel button is
        // shown, and confirming it closes the activity. Setup still continues with an empty
        // string, so the lateinit fields are always initialised.
        val longitudeExtra = intent.getStringExtra(LONGITUDE)
        val alertPopup = XPopup.Builder(this)
            .asConfirm("提示", "未能获取当前钓获记录所在的位置") {
                finish()
            }.apply {
                isHideCancel = true
            }
        if (Utils.isEmpty(longitudeExtra)) {
            alertPopup.show()
        }
        longitude = longitudeExtra ?: ""
        val latitudeExtra = intent.getStringExtra(LATITUDE)
        if (Utils.isEmpty(latitudeExtra)) {
            alertPopup.show()
        }
        latitude = latitudeExtra ?: ""

        listView = findViewById(R.id.activity_choose_fishing_point_list_view)
        adapter = ChooseFishingPointAdapter(this, datas)
        listView.adapter = adapter

        refreshLayout = findViewById<View>(R.id.activity_choose_fishing_point_refresh) as RefreshLayout
        refreshLayout.setRefreshHeader(ClassicsHeader(this))
        refreshLayout.setRefreshFooter(ClassicsFooter(this))
        // Both a manual pull-down and autoRefresh end up here. finishRefresh in getData's callback
        // stops the spinner.
        refreshLayout.setOnRefreshListener {
            getData()
        }

        listView.setOnItemClickListener { _, _, position, _ ->
            val item = datas[position]
            val intent = Intent().apply {
                putExtra(RETURN_NAME, item.title)
                putExtra(RETURN_ID, item.id)
            }
            // Callers must check for GET_FISH_POINT_RZ_CODE, not RESULT_OK, to read the chosen
            // point's id and name.
            setResult(FishingPointInfoActivity.GET_FISH_POINT_RZ_CODE, intent)
            finish()
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Reload the list whenever the fishing points change
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                refreshLayout.autoRefresh()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("points_list_changed")
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

        // Starts the first load through the refresh listener, so the spinner shows while getData
        // runs.
        refreshLayout.autoRefresh()
    }

    fun getData() {
        // The list is rebuilt from scratch on every refresh, so reloading never duplicates points.
        // The emptied list is shown at once, so no stale row stays on screen while the request
        // runs or after it fails.
        datas.clear()
        adapter.notifyDataSetChanged()
        // The two coordinate strings are wrapped by SR.getUDParm before the call, and the point
        // type selects fishing points.
        val param = GMap<String, String>()
            .add("longitude", longitude)
            .add("latitude", latitude)
        val uds = SR.getUDParm(null, param)
        SR().setActivity(this)
            .getApi(
                ApiClient.instance.service.pointGetInfoListForGeo(
                    uds,
                    PointType.FISHING_POINT.type
                )
            ) { result ->
                refreshLayout.finishRefresh()
                // On failure the server message is shown. On success with null or empty data, the
                // list stays empty as cleared above.
                if (result.isSuccess) {
                    val data = result.data
                    if (data == null) {
                        return@getApi
                    }
                    data.run {
                        if (this.isNotEmpty()) {
                            var item: ChooseFishingPointItem? = null
                            // Each map must hold String values under name, distance and id. crDate
                            // is optional and keeps its empty default when absent. For example, a
                            // map with name A, distance 1.2km, id 7 and no crDate becomes a row
                            // titled A with detail 1.2km and a blank date.
                            for (d in this as List<Map<String, Any>>) {
                                item = ChooseFishingPointItem()
                                if (d["crDate"] != null) {
                                    item.crDate = d["crDate"] as String
                                }
                                item.title = d["name"] as String
                                item.detail = d["distance"] as String
                                item.id = d["id"] as String
                                datas.add(item)
                            }
                            // Notifies once after the whole loop, so the list redraws once per
                            // response.
                            adapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    Msg.show(this, result.msg)
                }
            }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    /**
     * Add opens FishingPointActivity at the same coordinates and then falls through to super. This
     * screen reloads only on the points_list_changed broadcast or a manual pull, not on return.
     * Home finishes the activity and consumes the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add -> {
                val intent = Intent(this, FishingPointActivity::class.java).apply {
                    putExtra(LONGITUDE, longitude)
                    putExtra(LATITUDE, latitude)
                }
                startActivity(intent)
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Unregisters the receiver registered in onCreate, so the broadcast no longer triggers
     * autoRefresh on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

}
