/*
 * Shows the signed-in user's profile header and a grid of per-category counts, each row opening
 * its own list screen. onCreateView inflates the layout, binds the views, fills the header and
 * counts, and registers a local broadcast receiver. That receiver refreshes only the header when
 * another screen sends USER_INFO_CHANGED or USER_HEAD_CHANGED. Each onResume asks the server for
 * fresh counts and redraws them, and onDestroy unregisters the receiver.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.MeInfoButtonType
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils

/**
 * Every lateinit view field is assigned in initView during onCreateView, so reading one earlier
 * throws UninitializedPropertyAccessException.
 */
class MeFragment : Fragment() {
    lateinit var localBroadcastManager: LocalBroadcastManager
    lateinit var broadcastReceiver : BroadcastReceiver
    lateinit var rootView : View
    /**
     * Taken from the fragment's context, so the host activity must be a MainActivity or the cast
     * in onCreateView throws.
     */
    lateinit var mainActivity: MainActivity

    // 个人信息
    lateinit var headImageView : ImageView
    lateinit var userName : TextView
    lateinit var mobilePhone : TextView

    // 数据统计信息
    lateinit var fishPointCount : TextView
    lateinit var fishPointInfoCount : TextView
    lateinit var mapMarkerCount : TextView
    lateinit var fishPointShareCount : TextView
    lateinit var recodeTrackCount : TextView
    lateinit var recodeShareCount : TextView

    companion object{
        /**
         * Both actions are routed to the same setUserInfo call, so they differ only in name for
         * this fragment.
         */
        val USER_INFO_CHANGED = "user_info_changed"
        val USER_HEAD_CHANGED = "user_head_changed"
        private const val TAG = "MeFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_me, container, false)
        // Must run before initView, because every click listener and the API call in onResume use
        // mainActivity.
        mainActivity = context as MainActivity
        // initView reads rootView, so inflation above has to come first.
        initView()

        // 注册广播接受者
        localBroadcastManager = LocalBroadcastManager.getInstance(mainActivity)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only the header is redrawn here; the counts wait for the next onResume.
                setUserInfo()
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(USER_INFO_CHANGED)
        intentFilter.addAction(USER_HEAD_CHANGED)
        // Registered with the local manager, so only broadcasts sent through LocalBroadcastManager
        // in this app reach the receiver.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

        return rootView
    }

    /**
     * Every TextView is bound before the final setUserInfo and loadCount calls, because both write
     * to those lateinit fields.
     */
    fun initView() {
        // 个人信息
        rootView.findViewById<View>(R.id.fragment_me_head_view).setOnClickListener {
            startActivity(Intent(mainActivity, MeInfoActivity::class.java))
        }
        headImageView = rootView.findViewById(R.id.fragment_me_head_image)
        userName = rootView.findViewById(R.id.fragment_me_username)
        mobilePhone = rootView.findViewById(R.id.fragment_me_mobilephone)

        // 钓点
        rootView.findViewById<View>(R.id.fragment_me_fish_point).setOnClickListener {
            startActivity(Intent(mainActivity, FishingPointListActivity::class.java))
        }
        fishPointCount = rootView.findViewById(R.id.fragment_me_fish_point_count)
        // 钓点信息
        rootView.findViewById<View>(R.id.fragment_me_fish_point_info).setOnClickListener {
            startActivity(Intent(mainActivity, FishingPointInfoListActivity::class.java))
        }
        fishPointInfoCount = rootView.findViewById(R.id.fragment_me_fish_point_info_count)
        // 地图标记
        rootView.findViewById<View>(R.id.fragment_me_map_marker).setOnClickListener {
            startActivity(Intent(mainActivity, MapMarkerListActivity::class.java))
        }
        mapMarkerCount = rootView.findViewById(R.id.fragment_me_map_marker_count)
        // 分享的钓点
        rootView.findViewById<View>(R.id.fragment_me_fish_share).setOnClickListener {
            startActivity(Intent(mainActivity, PointShareLogActivity::class.java))

        }
        fishPointShareCount = rootView.findViewById(R.id.fragment_me_fish_share_count)
        // 形迹
        rootView.findViewById<View>(R.id.fragment_me_recode_tracker).setOnClickListener {
            startActivity(Intent(mainActivity, com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIListViewActivity::class.java))

        }
        recodeTrackCount = rootView.findViewById(R.id.fragment_me_recode_tracker_count)
        // 分享的航迹
        rootView.findViewById<View>(R.id.fragment_me_recode_tracker_share).setOnClickListener {
            startActivity(Intent(mainActivity, RecodeTrackShareLogActivity::class.java))

        }
        recodeShareCount = rootView.findViewById(R.id.fragment_me_recode_tracker_share_count)

        // 设置码
        rootView.findViewById<View>(R.id.fragment_me_set_code).setOnClickListener {
            startActivity(Intent(mainActivity, SetCodeActivity::class.java))
        }

        // 建议与反馈
        rootView.findViewById<View>(R.id.fragment_me_suggestion).setOnClickListener {
            startActivity(Intent(mainActivity, SuggestionActivity::class.java))
        }

        // 关于我们
        rootView.findViewById<View>(R.id.fragment_me_about).setOnClickListener {
            startActivity(Intent(mainActivity, AboutActivity::class.java))
        }

        // 设置个人信息
        setUserInfo()

        // 加载页面数据统计
        loadCount()
    }

    // 设置个人信息
    fun setUserInfo() {
        // With no signed-in user the header keeps whatever the layout or an earlier call put
        // there.
        if (GApplication.user != null) {
            val user = GApplication.user!!
            userName.text = user.name
            // The prefix is fixed text, so a null mobilePhone is shown as the word "null" after
            // it.
            mobilePhone.text = "平台账号：" + user.mobilePhone
            if (Utils.isEmpty(user.userHead)) {
                // Without a userHead value there is no signature, so Glide may serve a cached
                // image for this URL.
                Glide.with(this).load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id).into(headImageView)
            } else {
                // The URL stays the same when the avatar changes, so userHead is used as the cache
                // signature. A new userHead value makes a new cache key and forces a fresh
                // download.
                Glide.with(this).load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id).signature(
                    ObjectKey(user.userHead!!)).into(headImageView)
            }
        }
    }

    // 加载页面数据统计，未保存的项显示 "0"
    private fun loadCount() {
        val fishPointKey = MeInfoButtonType.fishPoint.str
        // A key is shown only when SpHelper.find reports it. Otherwise the text is "0", and the
        // "0" default also covers a key that getString cannot find.
        fishPointCount.text = if (SpHelper.find(fishPointKey)) SpHelper.sp.getString(fishPointKey, "0") as String else "0"

        val fishPointInfoKey = MeInfoButtonType.fishPointInfo.str
        fishPointInfoCount.text = if (SpHelper.find(fishPointInfoKey)) SpHelper.sp.getString(fishPointInfoKey, "0") as String else "0"

        val mapMarkerKey = MeInfoButtonType.mapMarkerPointInfo.str
        mapMarkerCount.text = if (SpHelper.find(mapMarkerKey)) SpHelper.sp.getString(mapMarkerKey, "0") as String else "0"


        val pointShareKey = MeInfoButtonType.pointShareLog.str
        fishPointShareCount.text = if (SpHelper.find(pointShareKey)) SpHelper.sp.getString(pointShareKey, "0") as String else "0"

        // Unlike the other rows, this count comes from the in-memory list, so a list of 3 tracks
        // shows "3" even if nothing was stored.
        recodeTrackCount.text = G.G_RECODE_TRACK_LIST_HI.size.toString()


        val recodeShareKey = MeInfoButtonType.recodeTrackShare.str
        recodeShareCount.text = if (SpHelper.find(recodeShareKey)) SpHelper.sp.getString(recodeShareKey, "0") as String else "0"

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so counts refresh when returning from the list screens.
        SR().setActivity(mainActivity).getApi(ApiClient.instance.service.myDataCount()) {
            // A failed call or empty data leaves the current counts in place.
            if (it.isSuccess) {
                if (it.data != null && it.data!!.size > 0) {
                    // Only the first element of data is used, and it must be a Map<String, Any> or
                    // the cast fails at runtime. loadCount then reads the counts again.
                    MeInfoButtonType.setTypeCount(it.data!![0] as Map<String, Any>)
                    loadCount()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 关闭广播接受者
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }
}
