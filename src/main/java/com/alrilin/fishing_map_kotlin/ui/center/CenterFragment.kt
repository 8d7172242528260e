/*
 * Shows the saved points in a vertical list and opens a type-specific screen when one is tapped.
 * onCreateView builds the adapter over the shared datas list, wires the delete, row and image
 * callbacks, and registers a local broadcast receiver before the first loadData. loadData refills
 * datas from PointInfoManager and notifies the adapter, and either broadcast action repeats that
 * reload. Deletes go through PointInfoManager and change the list only on success, and
 * onDestroyView unregisters the receiver.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.manager.PointInfoManager
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.view.ListViewItem
import com.alrilin.fishing_map_kotlin.view.ListViewItemAdapter

class CenterFragment : Fragment() {

    companion object {

        private const val TAG = "CenterFragment"

        //点位发生变化
        const val POINTS_LIST_CHANGED = "points_list_changed"
        //点位图片删除
        const val POINT_IMAGE_DEL = "point_image_del"
    }

    lateinit var root: View

    lateinit var mainActivity: MainActivity

    lateinit var pointInfoManager: PointInfoManager

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ListViewItemAdapter
    /**
     * The adapter is given this same list instance, so it is changed in place with clear, add and
     * removeAt; assigning a new list here would leave the adapter showing the old one.
     */
    var datas : MutableList<ListViewItem> = mutableListOf()

    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver: BroadcastReceiver

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_center, container, false)
        recyclerView = root.findViewById(R.id.fragment_center_list_view)

        // The host activity must be a MainActivity, otherwise this cast throws.
        mainActivity = context as MainActivity

        pointInfoManager = PointInfoManager(mainActivity)

        adapter = ListViewItemAdapter(mainActivity, recyclerView, datas)

        // All three callbacks cast item.obj to PointInfo, so any list item whose obj is something
        // else makes the cast throw.
        adapter.setOnDelClickListener{
            pos, item ->
            var pointInfo = item.obj as PointInfo
            del(pos,pointInfo)
        }
        adapter.setOnClickListener{
            pos, item ->
            var pointInfo = item.obj as PointInfo
            clicked(pos, pointInfo)
        }

        // An image tap opens the same screen as a row tap; imagePos and pointImage are not used.
        adapter.setImageItemClicked{
            pos, item, imagePos, pointImage ->
            var pointInfo = item.obj as PointInfo
            clicked(pos, pointInfo)
        }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        //注册事件
        localBroadcastManager = LocalBroadcastManager.getInstance(mainActivity)

        // The intent is not read, so both registered actions cause the same full reload.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                loadData()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(POINTS_LIST_CHANGED)
        intentFilter.addAction(POINT_IMAGE_DEL)
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

        loadData()
        return root
    }

    //读取数据
    fun loadData(){
        // The list is cleared right away, but it is refilled and the adapter notified only inside
        // the getList callback, once for the whole batch.
        datas.clear()
        pointInfoManager.getList { pointInfos ->
            pointInfos.forEach{
                var item = it.cast2ListViewItem()

                // A point with no type keeps whatever center text cast2ListViewItem gave it.
                if (it.pointInfoMain.type != null)
                    item.center = it.pointInfoMain.type!!.getNameStr()

                datas.add(item)
            }
            adapter.notifyDataSetChanged()
        }
    }

    fun clicked(position: Int, pointInfo : PointInfo) {
        var type = pointInfo.pointInfoMain.type
        if (type == null) {
            Msg.show(mainActivity, "无法获取类型")
            return
        }
        var intent: Intent
        // Each supported PointType maps to one activity; a null or any other type shows a message
        // and starts nothing.
        if (type == PointType.FISHING_POINT) {
            intent = Intent(context, FishingPointActivity::class.java)
        } else if (type == PointType.FISHING_POINT_INFO) {
            intent = Intent(context, FishingPointInfoActivity::class.java)
        } else if (type == PointType.MAP_MARKER) {
            intent = Intent(context, MapMarkerActivity::class.java)
        } else {
            Msg.show(mainActivity, "未支持的类型:" + type.type)
            return
        }
        Log.i(TAG, "类型字符串" + type.type)
        // The opened activity gets the type as its toString form, isLocal set to true and the main
        // record's id.
        intent.putExtra("type", type.toString())
        intent.putExtra("isLocal", true)
        intent.putExtra("id", pointInfo.pointInfoMain.id)
        startActivity(intent)
    }


    fun del(position: Int, pointInfo : PointInfo) {
        // A point without a type shows a message, as clicked does.
        val type = pointInfo.pointInfoMain.type
        if (type == null) {
            Msg.show(mainActivity, "无法获取类型")
            return
        }
        pointInfoManager.del(pointInfo, type)
        { vo ->
            if (vo.isSuccess){
                // Only the local row is removed, and only after the delete succeeds. position is
                // the index captured when the click happened.
                datas.removeAt(position)
                // notifyDataSetChanged redraws every row rather than animating the single removal.
                adapter.notifyDataSetChanged()
            }else{
                // On failure the row stays in the list and the manager's message is shown.
                Msg.show(mainActivity, vo.msg)
            }
        }
    }

    /**
     * Unregisters the receiver added in onCreateView, so broadcasts stop triggering reloads once
     * the view is gone; a recreated view registers its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
