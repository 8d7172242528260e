/*
 * Builds the "shared to me" panel inside HomeFragment and fills its list from a local cache and
 * then from the server. initShareToMe finds the panel, hides it and wires the close button, the
 * RecyclerView and the row click handler. loadShareData refills the shared datas list in place and
 * calls notifyDataSetChanged. The adapter holds that same list instance, so the list is never
 * reassigned, and initShareToMe must run before loadShareData, which uses the lateinit adapter. A
 * row click centres the map on the shared point or track and, if the item is unread, marks it read
 * on the server and reloads. A track row's switch writes its show flag into
 * G.G_RECODE_TRACK_LIST_HI_SHARE and redraws the shared tracks.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointShare
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackListShare
import com.alrilin.fishing_map_kotlin.dom.ShareType
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.saveShareHIRecodeTrackListToLocal
import com.alrilin.fishing_map_kotlin.ui.main.ExMainActivityRecodeTrack.showShareRecodeTracker
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import java.util.Date

// 扩展类
object ExShareToMeList {
    const val TAG = "ExShareToMe"

    /**
     * Mixed list holding only PointShare and RecodeTrackListShare items; it is cleared and
     * refilled, never replaced, because the adapter keeps a reference to this exact instance.
     */
    var datas = mutableListOf<Any>()

    /**
     * Both are lateinit, so touching them before initShareToMe has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var listView: RecyclerView
    lateinit var adapter: ShareToMeListAdapter

    /**
     * SharedPreferences key under which loadShareData keeps the last server list as one JSON
     * string per item, so the panel can show something before the network answers.
     */
    const val cache_data_key = "ShareTableListViewController-cache_data_key"

    fun HomeFragment.initShareToMe(){
        shareToMeLayout = root.findViewById(R.id.fragment_home_share_to_me_layout)
        // The panel starts hidden; the close button hides it again and shows the main activity's
        // navView.
        shareToMeLayout.visibility = View.GONE

        root.findViewById<ImageButton>(R.id.fragment_home_share_to_me_close).setOnClickListener {
            shareToMeLayout.visibility = View.GONE

            mainActivity.navView.visibility = View.VISIBLE
        }

        listView = root.findViewById(R.id.fragment_home_share_to_me_list)
        listView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The adapter receives datas itself, not a copy, so later clear and add calls on datas are
        // what it renders.
        adapter = ShareToMeListAdapter(mainActivity, datas)
        listView.adapter = adapter

        // pos is the adapter position captured when the row was bound, used directly as an index
        // into datas; type tells which concrete class to cast to.
        adapter.onItemClicked = { pos, type ->
            if (type == ShareType.POINT) {
                val shareInfo = datas[pos] as PointShare

                // Throws if the main activity has no home fragment at the time of the click.
                val homeFragment = mainActivity.homeFragment!!
                with(ExMapPoints) {
                    homeFragment.moveToPoint(shareInfo.id!!, false)
                }

                // isRead is a string flag where "0" means unread; read items skip the server call
                // entirely.
                if(shareInfo.isRead == "0"){
                    SR().setActivity(mainActivity)
                        .getApi(ApiClient.instance.service.setShareIsRead(shareInfo.id!!))
                    {
                        if (it.isSuccess) {
                            // On success the share count is refreshed and the list reloaded, so
                            // the title colour changes from the unread blue once the server
                            // reports the item as read.
                            showShareCount()

                            loadShareData()
                        } else {
                            ToastUtils.showLong((it.msg ?: "设置已读标记失败"))
                        }
                    }
                }
            }else if(type == ShareType.RECODE_TRACK){
                val shareRecodeTrackInfo = datas[pos] as RecodeTrackListShare

                val homeFragment = mainActivity.homeFragment!!
                with(ExMapPoints) {
                    // Track shares carry no point id, so the map moves to a point built from the
                    // share's longitude and latitude instead.
                    homeFragment.moveToPoint(MapUtils.getPoint(shareRecodeTrackInfo.longitude!!, shareRecodeTrackInfo.latitude!!))
                }

                if (shareRecodeTrackInfo.isRead == "0") {
                    SR().setActivity(
                        mainActivity
                    )
                        .getApi(
                            ApiClient.instance.service.setRecodeTrackShareIsRead(
                                shareRecodeTrackInfo.id!!
                            )
                        ) {
                            if (it.isSuccess) {
                                showShareCount()

                                loadShareData()
                            } else {
                                ToastUtils.showLong((it.msg ?: "设置已读标记失败"))
                            }
                        }
                }
            }
        }
    }

    fun HomeFragment.loadShareData(){
        // 取出缓存设置
        var cache: MutableList<String?> = mutableListOf()
        // The cache is stored as a JSON array of strings; gson parses it back as a raw List, and
        // the cast to MutableList<String?> is unchecked.
        if (SpHelper.find(cache_data_key)) {
            cache = JsonUtil.gson.fromJson(SpHelper.sp.getString(cache_data_key, ""), List::class.java) as MutableList<String?>
        }
        // With an empty or absent cache, datas is left as it was until the server answers.
        if(cache.size > 0){
            datas.clear()
            for (json in cache) {
                if(!Utils.isEmpty(json)){
                    // Each cached string is parsed twice: first as a GMap only to read shareType,
                    // then into the matching concrete class; entries with any other shareType are
                    // dropped.
                    val obj = gson.fromJson(json, GMap::class.java)
                    if(obj["shareType"] == ShareType.POINT.type)
                        datas.add(gson.fromJson<PointShare>(json, PointShare::class.java))
                    else if(obj["shareType"] == ShareType.RECODE_TRACK.type)
                        datas.add(gson.fromJson<RecodeTrackListShare>(json, RecodeTrackListShare::class.java))
                }
            }

            adapter.notifyDataSetChanged()
        }

        // The server request is made every time, even when the cache was shown, so the cache only
        // bridges the wait.
        SR().setActivity(mainActivity)
            .getApi(ApiClient.instance.service.getToUserShareData())
        { result ->
            if(result.isSuccess){
                // Only a successful response replaces datas; on failure the cached contents stay
                // on screen and a message is shown.
                datas.clear()
                val newCache = mutableListOf<String>()
                // A null or empty result still clears datas and saves an empty cache, so the panel
                // ends up empty.
                if(result.data != null && !result.data!!.isEmpty()){
                    for(item in result.data!! as List<Map<String, Any>>){
                        // Each item must carry a string shareType, which decides the conversion
                        // branch; items of other types are neither shown nor cached.
                        val shareType = item["shareType"] as String
                        if(shareType == ShareType.POINT.type){
                            val str = gson.toJson(item)
                            newCache.add(str)
                            datas.add(gson.fromJson<PointShare>(str, PointShare::class.java))
                        }else if(shareType == ShareType.RECODE_TRACK.type){
                            val str = gson.toJson(item)
                            val shareToMeRecodeTrack = gson.fromJson<RecodeTrackListShare>(str, RecodeTrackListShare::class.java)
                            // 查找缓存中是否有本地显示状态设置,使用本地缓存设置
                            for(localTrack in G.G_RECODE_TRACK_LIST_HI_SHARE){
                                // The server does not decide visibility: a track already present
                                // in the local shared track list keeps that list's show flag,
                                // matched by id, and the first match wins.
                                if(shareToMeRecodeTrack.id == localTrack.id){
                                    shareToMeRecodeTrack.show = localTrack.show
                                    break
                                }
                            }
                            // 保存到缓存
                            newCache.add(gson.toJson(shareToMeRecodeTrack))
                            datas.add(shareToMeRecodeTrack)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
                // 缓存到本地
                SpHelper.put(cache_data_key, newCache)
            }else{
                Msg.show(mainActivity, result.msg ?:"获取共享数据失败")
            }
        }
    }

    /**
     * Renders datas rows, choosing the layout content by the runtime class of each item; it keeps
     * the list reference given to it.
     */
    class ShareToMeListAdapter : RecyclerView.Adapter<Holder>{
        var mDS: List<Any>
        var mainActivity: MainActivity
        var homeFragment: HomeFragment
        lateinit var onItemClicked: (Int, ShareType) -> Unit

        constructor(mActivity: MainActivity, ds: List<Any>) {
            mDS = ds
            mainActivity = mActivity
            // The main activity must already have its home fragment when the adapter is built, or
            // this throws.
            homeFragment = mainActivity.homeFragment!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_map_share_to_me_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val obj = mDS[position]
            // The class is compared exactly, so only PointShare and RecodeTrackListShare rows get
            // content; any other object leaves the recycled row as it was.
            if(obj.javaClass == PointShare::class.java){
                // Holders are recycled between point and track rows, so the switch's visibility is
                // set on every bind.
                holder.switch.visibility = View.GONE

                val pointShare = obj as PointShare
                holder.title.text = pointShare.pointName

                setTitleTextColor(holder.title, pointShare.isRead == "0")

                holder.crDate.text = TimeUtils.date2String(pointShare.crDate)
                if (pointShare.type != null) {
                    holder.type.text = PointType.fromStr(pointShare.type).getNameStr()
                }
                holder.detail.text = pointShare.getInfo(false)

                holder.itemLayout.setOnClickListener {
                    onItemClicked(position, ShareType.POINT)
                }
            }else if(obj.javaClass == RecodeTrackListShare::class.java){
                holder.switch.visibility = View.VISIBLE

                val rtShare = obj as RecodeTrackListShare

                setTitleTextColor(holder.title, rtShare.isRead == "0")
                holder.title.text = rtShare.recodeTrackName
                holder.crDate.text = TimeUtils.date2String(rtShare.crDate)
                holder.type.text = "轨迹"
                // A track share whose endDate is still in the future shows the remaining time from
                // Utils.getDatePoor; once endDate has passed it shows the expired label.
                holder.detail.text = if (rtShare.endDate!! > Date())
                    ("  (剩余${Utils.getDatePoor(rtShare.endDate!!, Date())})")
                else "（已过期）"
                holder.itemLayout.setOnClickListener {
                    onItemClicked(position, ShareType.RECODE_TRACK)
                }
                // Setting isChecked on a recycled holder can fire the listener left from an
                // earlier bind; the isPressed check below lets only a real user tap go through.
                holder.switch.isChecked = rtShare.show
                holder.switch.setOnCheckedChangeListener { button, checked ->
                    if (button.isPressed) {
                        // The row's own item keeps the choice too, so a rebind shows it.
                        rtShare.show = checked
                        val id = rtShare.id
                        // The new choice is copied onto the matching entry of the global shared
                        // track list by id.
                        for(item in G.G_RECODE_TRACK_LIST_HI_SHARE){
                            if(item.id == id){
                                item.show = checked
                                // The list is saved and the tracks redrawn only when the
                                // application's main activity and home fragment both exist; the
                                // break sits inside that check, so without them the loop just runs
                                // on.
                                if(GApplication.mainActivity != null && GApplication.mainActivity!!.homeFragment != null){
                                    GApplication.mainActivity!!.homeFragment!!.saveShareHIRecodeTrackListToLocal()
                                    GApplication.mainActivity!!.homeFragment!!.showShareRecodeTracker()
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return  mDS.size
        }

        /**
         * Unread titles are blue; read titles are white in night mode and black otherwise, set on
         * every bind because rows are recycled.
         */
        private fun setTitleTextColor(v: TextView, isUnread: Boolean){
            if(isUnread){
                v.setTextColor(
                    mainActivity.resources.getColorStateList(
                        R.color.blue,
                        null
                    )
                )
            }else{
                if (Utils.isNight()) {
                    v.setTextColor(
                        mainActivity.resources.getColorStateList(
                            R.color.white,
                            null
                        )
                    )
                } else {
                    v.setTextColor(
                        mainActivity.resources.getColorStateList(
                            R.color.black,
                            null
                        )
                    )
                }
            }

        }
    }

    /**
     * Looks up each row's child views once when the row is created, so binds reuse them instead of
     * calling findViewById again.
     */
    class Holder : RecyclerView.ViewHolder {
        var itemLayout: ConstraintLayout
        var title: TextView
        var type: TextView
        var crDate: TextView
        var detail: TextView
        var switch: Switch

        constructor(itemView: View) : super(itemView) {
            itemLayout = itemView.findViewById(R.id.fragment_home_share_to_me_item_layout)
            title = itemView.findViewById(R.id.fragment_home_share_to_me_item_title)
            type = itemView.findViewById(R.id.fragment_home_share_to_me_item_type)
            crDate = itemView.findViewById(R.id.fragment_home_share_to_me_item_crdate)
            detail = itemView.findViewById(R.id.fragment_home_share_to_me_item_detail)
            switch = itemView.findViewById(R.id.fragment_home_share_to_me_item_switch)
        }
    }
}
