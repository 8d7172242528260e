/*
 * Drives the bottom info panel that opens when a graphic on the home map is tapped.
 * initMapTargetView binds the panel's views and toolbar actions once; setTarget then opens or
 * closes the panel for a tapped Graphic. For an opened marker, cached PointInfo JSON from
 * DataCache is shown first and loadPointInfoFromServer refreshes it, both ending in showTarget,
 * which fills the title, detail line, type label, tags, images and toolbar from the marker's
 * attributes. For fishing points, setTableView fills a list of point info records in the same
 * cache-then-server order. All state lives in the singleton's fields and is shared across calls,
 * with marker naming the graphic the toolbar actions work on.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.Intent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.ToastUtils
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.mapping.view.Graphic
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.dom.ShareType
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.delGraphic
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.handlePointInfoAddToDict
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetFishingPointInfo.fishingPointInfoClicked
import com.alrilin.fishing_map_kotlin.ui.home.ExMapTargetFishingPointInfo.initFishingPointInfo
import com.alrilin.fishing_map_kotlin.utils.DataCache
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.view.MarketInfoBottomSheetBehavior
import com.alrilin.fishing_map_kotlin.view.MarketInfoPointInfoListAdapter
import com.alrilin.fishing_map_kotlin.view.PointImageViewAdapter
import com.alrilin.fishing_map_kotlin.view.tags.TagContainerLayout
import com.obriro.x.util.ResultVO
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.reflect.TypeToken
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.SmartGlideImageLoader
import java.util.Date
import java.util.UUID

/**
 * A singleton, so its fields are process-wide and outlive any one HomeFragment; every lateinit
 * view must be bound by initMapTargetView before any other method here reads it, or the access
 * throws.
 */
object ExMapTargetInfo {
    private val TAG = "ExMapTargetInfo"



    /**
     * Set by setTarget and showTarget. naviClicked, detailClicked, delClicked, addTo and shareTo
     * all return early while it is null, and loadPointInfoFromServer compares its id with a
     * reply's id to drop replies for an earlier tap.
     */
    var marker //地图上的标记
            : Graphic? = null

    lateinit var homeMapTargetInfoLayout: ConstraintLayout

    lateinit var title: TextView
    lateinit var detail: TextView
    lateinit var typeText: TextView
    lateinit var tagsView: TagContainerLayout
    lateinit var toolbarView: BottomNavigationView
    lateinit var toolbarMenu: Menu
    lateinit var toolbarMenuNavi: MenuItem
    lateinit var toolbarMenuDetail: MenuItem
    lateinit var toolbarMenuShare: MenuItem
    lateinit var toolbarMenuAddTo: MenuItem
    lateinit var toolbarMenuDel: MenuItem

    lateinit var imagesRecyclerView: RecyclerView
    lateinit var pointImageViewAdapter: PointImageViewAdapter
    /**
     * Backing list shared by reference with pointImageViewAdapter; showTarget clears and refills
     * it in place and then notifies the adapter, so it must be mutated rather than replaced with a
     * new list.
     */
    var images: MutableList<PointInfoImage> = ArrayList()




    lateinit var fishingPointInfoTags: LinearLayout


    lateinit var pointInfoListView: RecyclerView
    lateinit var pointInfoAdapter: MarketInfoPointInfoListAdapter
    /**
     * Shared by reference with pointInfoAdapter in the same way; setTableView clears and refills
     * it in place and notifies the adapter after each change.
     */
    var pointInfoList: MutableList<PointInfo> = ArrayList()
    /**
     * Shown by delClicked just before a delete request and dismissed at the start of that
     * request's reply callback.
     */
    lateinit var loadingPopupView: LoadingPopupView
    /**
     * Looks up every view the panel uses under fragment.root and wires the toolbar items, image
     * grid and record list to handlers in this object. Each menu listener returns true so the
     * click counts as handled. initFishingPointInfo runs last, once the list and both adapters
     * exist.
     */
    fun initMapTargetView(fragment: HomeFragment) {
        loadingPopupView = XPopup.Builder(fragment.mainActivity)
            .dismissOnTouchOutside(false)
            .asLoading()


        homeMapTargetInfoLayout = fragment.root.findViewById(R.id.fragment_home_map_market_info_layout)
        // Starts hidden; only setTarget with a non-null marker makes it visible.
        homeMapTargetInfoLayout.visibility = View.GONE

        title = fragment.root.findViewById<TextView>(R.id.fragment_home_map_market_info_title)

        detail = fragment.root.findViewById<TextView>(R.id.fragment_home_map_market_info_detail)
        typeText = fragment.root.findViewById<TextView>(R.id.fragment_home_map_market_info_type)

        tagsView = fragment.root.findViewById<TagContainerLayout>(R.id.fragment_home_map_market_info_tags)

        toolbarView = fragment.root.findViewById<BottomNavigationView>(R.id.fragment_home_map_market_info_toolbar)
        toolbarMenu = toolbarView.menu
        toolbarMenuNavi = toolbarMenu.findItem(R.id.menu_market_info_tool_bar_navi)
        toolbarMenuNavi.setOnMenuItemClickListener {
            naviClicked(fragment)
            true
        }
        toolbarMenuAddTo = toolbarMenu.findItem(R.id.menu_market_info_tool_bar_add)
        toolbarMenuAddTo.setOnMenuItemClickListener {
            addTo(fragment)
            true
        }
        toolbarMenuDetail = toolbarMenu.findItem(R.id.menu_market_info_tool_bar_detail)
        toolbarMenuDetail.setOnMenuItemClickListener {
            detailClicked(fragment)
            true
        }
        toolbarMenuShare = toolbarMenu.findItem(R.id.menu_market_info_tool_bar_share)
        toolbarMenuShare.setOnMenuItemClickListener {
            shareTo(fragment)
            true
        }
        toolbarMenuDel = toolbarMenu.findItem(R.id.menu_market_info_tool_bar_del)
        toolbarMenuDel.setOnMenuItemClickListener {
            delClicked(fragment)
            true
        }
        imagesRecyclerView = fragment.root.findViewById(R.id.fragment_home_map_market_info_images)
        imagesRecyclerView.layoutManager = GridLayoutManager(fragment.mainActivity, 4) //网格布局
        pointImageViewAdapter = PointImageViewAdapter(fragment.mainActivity, images)
        // The adapter's image object is ignored; imageClicked finds the thumbnail view again from
        // the position alone.
        pointImageViewAdapter.itemClicked = { position, pointInfoPointImage ->
            imageClicked(fragment, position)
        }
        imagesRecyclerView.adapter = pointImageViewAdapter

        fishingPointInfoTags = fragment.root.findViewById(R.id.fragment_home_map_market_info_fishing_info_tags)


        pointInfoListView = fragment.root.findViewById(R.id.fragment_home_map_market_info_point_info_list)
        pointInfoAdapter = MarketInfoPointInfoListAdapter(fragment.mainActivity, pointInfoList)

        // Record taps are forwarded to the fragment's fishingPointInfoClicked extension with the
        // item's position and PointInfo.
        pointInfoAdapter.onItemClicked = { position, pointInfo ->
            fragment.fishingPointInfoClicked(position,pointInfo)
        }

        pointInfoListView.layoutManager = LinearLayoutManager(fragment.context, RecyclerView.VERTICAL, false)
        pointInfoListView.adapter = pointInfoAdapter
        pointInfoListView.addOnItemTouchListener(onItemTouchListener)


        fragment.initFishingPointInfo()
    }



    /***
     * 列表触摸监听器，触摸时将列表设为homeMapTargetInfoLayout底部弹窗的嵌套滚动子视图。
     */
    var onItemTouchListener: RecyclerView.OnItemTouchListener = object : RecyclerView.OnItemTouchListener {
        // Returning false means the list never steals the gesture, so scrolling and item clicks
        // work as usual; the point is only the side effect, which runs on every touch event
        // reaching the list, moves included.
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            setScrollable(homeMapTargetInfoLayout, rv)

            return false
        }


        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}


        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /***
     *
     * @param bottomSheet 底部弹窗
     * @param recyclerView
     */
    private fun setScrollable(bottomSheet: View, recyclerView: RecyclerView) {
        val layoutParams = bottomSheet.layoutParams
        if (layoutParams is CoordinatorLayout.LayoutParams) {
            val behavior = layoutParams.behavior
            if (behavior != null && behavior is MarketInfoBottomSheetBehavior) {
                behavior.setNestedScrollingChildRef(recyclerView)
            }
        }
    }
    /**
     * The stored value is a JSON string, not an object: setTarget copies cached JSON into it,
     * loadPointInfoFromServer writes fresh JSON, showTarget parses it as a PointInfo, and addTo
     * parses it as a PointInfoImage for temporary images.
     */
    const val marketAttributeKey: String = "marketAttributeKey" //用来在attribute中保存查询到的PointInfo


    /***
     * 设置目标信息窗口的标题和细节
     * title 对应目标的名称
     * detail 目标的细节，根据不同的目标，会有不同的细节
     */
    fun setTitle(
        title: String?,
        detail: String?
    ) {
        this.title.text = title
        this.detail.text = detail



    }


    /**
     * With a non-null marker it opens the panel and hides the activity's bottom navigation; with
     * null it closes the panel and the fishing-point-info sub-panel, brings back navigation and
     * the action bar, and returns. Content is filled only when point is also given. A marker with
     * neither marketAttributeKey nor id opens the panel with whatever it showed before.
     */
    fun setTarget(fragment: HomeFragment, marker: Graphic?, point: Point?) { //当前点中的目标，在地图上的标记,通过将这个标记传入进来，然后进行判断

        if (null != marker) {
            // The tapped marker is the current one at once, so a late reply for an earlier
            // marker can tell that it is no longer wanted.
            this.marker = marker
            homeMapTargetInfoLayout.visibility = View.VISIBLE

            fragment.showMapMarkerInfo = true

            fragment.mainActivity.navView.visibility = View.GONE

        } else {
            homeMapTargetInfoLayout.visibility = View.GONE

            fragment.showMapMarkerInfo = false

            // Opening leaves this sub-panel owned by ExMapTargetFishingPointInfo alone; only
            // closing hides it.
            ExMapTargetFishingPointInfo.fishingPointInfoLayout.visibility = View.GONE
            fragment.mainActivity.navView.visibility = View.VISIBLE
            fragment.mainActivity.supportActionBar!!.show()
        }



        if (null == marker || null == point) {
            return
        }
        val attribute = marker.attributes
        // Once a marker carries this key, later taps skip both the cache and the server, so it
        // keeps the data from its first successful load.
        if (null != attribute[marketAttributeKey]) { //如果有这个key，说明获取过内容
            showTarget(fragment,marker, point)
        } else {
            if (null != attribute["id"]) { //有id时先显示缓存的内容，再从服务器获取
                val id = attribute["id"] as String
                val data =
                    DataCache.get(
                        id
                    )
                // When the cache has nothing, the panel keeps showing its earlier content until
                // the reply arrives and passes the current-marker check.
                if (!Utils.isEmpty(data)) {
                    marker.attributes[marketAttributeKey] = data
                    showTarget(fragment,marker, point)
                }
                // The reload runs even after cached content was shown, so the cached view is
                // replaced by the server's version when it arrives.
                loadPointInfoFromServer(fragment,marker)
            }
        }
    }

    /**
     * 从服务器中获取点信息。
     * @param marker
     */
    fun loadPointInfoFromServer(fragment: HomeFragment,marker: Graphic) {
        val attributes = marker.attributes
        if (null == attributes["type"] || null == attributes["id"]) {
            return
        }
        val type = attributes["type"] as String
        val id = attributes["id"] as String
        if (!Utils.isEmpty(type) && !Utils.isEmpty(id)) {
            if (type == PointType.MARKER.type) { //如果是MARKER，直接显示点击内容就好了
                // The distance reference here is the device's current location converted by
                // getWG84Point, not the tapped point setTarget received.
                val point = fragment.mapView.locationDisplay.location.position
                showTarget(fragment,marker, MapUtils.getWG84Point(point))
                return
            }
            val map: GMap<String, Any> = GMap<String, Any>().add("id", id).add("type", type)
            if (attributes["share"] != null) {
                map.put("share", attributes["share"] as String)
            }
            SR().setActivity(fragment.mainActivity)
                .getApi(ApiClient.instance.service.getPoint(map)) { result: ResultVO ->
                    if (result.isSuccess && result.data != null && result.data!!.size > 0) {
                        val data: Map<String, Any>  =
                            result.data!![0] as Map<String, Any>
                        val pointInfo = fragment.pointInfoManager.handleResultVOToPointInfo(data)
                        val json: String = fragment.gson.toJson(pointInfo)
                        DataCache.set(
                            id, json
                        )
                        attributes[marketAttributeKey] = json
                        // A reply for a marker other than the current one only refreshes the
                        // cache; the panel keeps the marker tapped since.
                        if (this.marker?.attributes?.get("id") != id) return@getApi
                        val point = fragment.mapView.locationDisplay.location.position
                        showTarget(fragment,marker, MapUtils.getWG84Point(point))
                    } else {
                        ToastUtils.showShort("获取标记失败")
                    }
                }
        }
    }

    /**
     * Records marker, then picks the map to read: when marketAttributeKey holds JSON and the type
     * is not IMAGE_TEMP, the JSON is parsed into a PointInfo and flattened by
     * handlePointInfoAddToDict, replacing the Graphic's own attributes. type is read from the raw
     * attributes before that swap and must be a present String. Each branch builds title and
     * detail for one point type; a type matching no branch leaves title, detail and type label
     * empty. point is the origin for the distances shown.
     */
    fun showTarget(fragment: HomeFragment,marker: Graphic, point: Point) {
        Log.i(TAG, "setMarker")
        this.marker = marker
        var attribute: Map<String, Any> = marker.attributes
        val type = attribute["type"] as String
        if (null != attribute[marketAttributeKey] && type != PointType.IMAGE_TEMP.type) { //如果有这个key，说明获取过内容,且不位于IMAGE_TEMP
            val json: String = attribute[marketAttributeKey] as String
            val pointInfo = fragment.gson.fromJson<PointInfo>(json, PointInfo::class.java)
            attribute = fragment.handlePointInfoAddToDict(pointInfo)
        }

        var title = ""
        var detail = ""
        var typeName = ""
        val tags: MutableList<String> = ArrayList()
        Log.i(TAG, "当前类型：$type")
        // For a named marker with rmk "dock" and coordinates, detail becomes the distance text,
        // two spaces, a bar, two spaces, then dock; without coordinates it is just the remark.
        if (type == PointType.MAP_MARKER.type) { //目标为地图标记
            if (attribute["name"] == null) {
                title = ""
                detail = ""
            } else {
                title = attribute["name"] as String
                detail = if (attribute["rmk"] != null) attribute["rmk"] as String else ""
                if (attribute["longitude"] != null && attribute["latitude"] != null) {
                    val lon = attribute["longitude"] as String
                    val lat = attribute["latitude"] as String
                    val p = MapUtils.getPoint(lon, lat)
                    val dis = MapUtils.getDistance(p, point)
                    detail = MapUtils.getDistanceStr(dis) + "  |  " + detail
                }
            }
            typeName = "标记"
        } else if (type == PointType.IMAGE_TEMP.type) { //目标为IMAGE_TEMP，
            val lon = attribute["longitude"] as String
            val lat = attribute["latitude"] as String
            val p = MapUtils.getPoint(lon, lat)
            val dis = MapUtils.getDistance(p, point)
            val d = attribute["bDate"] as Date?
            detail =
                if (d != null) MapUtils.getDistanceStr(dis) + ",拍摄时间：" + TimeUtils.date2String(
                    d,
                    "yyyy-MM-dd HH:mm"
                ) else MapUtils.getDistanceStr(dis)
            typeName = "临时图片"
            title = "临时添加的图片"
        } else if (type == PointType.FISHING_POINT.type) { //目标为钓点
            if (attribute["name"] != null) {
                title = attribute["name"] as String
                if (attribute["longitude"] != null && attribute["latitude"] != null) {
                    val lon = attribute["longitude"] as String
                    val lat = attribute["latitude"] as String
                    val p = MapUtils.getPoint(lon, lat)
                    val dis = MapUtils.getDistance(point, p)
                    detail = MapUtils.getDistanceStr(dis) + "  |  "
                }
                if (attribute["ascription"] != null) {
                    detail += " " + attribute["ascription"] as String
                }
                if (attribute["pointType"] != null) {
                    detail += " " + attribute["pointType"] as String
                }
                if (attribute["handleFishType"] != null) {
                    detail += " " + attribute["handleFishType"] as String
                }
                if (attribute["depth"] != null) {
                    // depth must be a Double; exactly 0.0 is treated as unset and left out,
                    // otherwise it is formatted to one decimal place, so 3.25 is passed to
                    // MapUtils.format with 1.
                    val depth = attribute["depth"] as Double
                    if (depth != 0.0) {
                        detail += " 水深：" + MapUtils.format(depth, 1)
                    }
                }
                if (attribute["rmk"] != null) {
                    val rmk = attribute["rmk"] as String
                    if (rmk != "") {
                        detail += ",备注：" + rmk
                    }
                }
            } else {
                detail = ""
            }
            // Tags are read even when name is missing. mainFishType is split on commas, so "a,b"
            // gives the tags a and b, and an empty string gives one empty tag.
            if (attribute["mainFishType"] != null) { //此处有tags
                for (value in (attribute["mainFishType"] as String).split(",")) tags.add(
                    value
                )
            }
            typeName = "钓点"
        } else if (type == PointType.FISHING_POINT_INFO.type) { //目标为钓点记录，和上面相同，不过多了一些天气信息
            if (attribute["name"] == null) {
                title = ""
                detail = ""
            } else {
                title = attribute["name"] as String
                if (attribute["longitude"] != null && attribute["latitude"] != null) {
                    val lon = attribute["longitude"] as String
                    val lat = attribute["latitude"] as String
                    val p = MapUtils.getPoint(lon, lat)
                    val dis = MapUtils.getDistance(p, point)
                    detail = MapUtils.getDistanceStr(dis) + "  |  "
                }
                if (attribute["bDate"] != null) {
                    detail += ",拍摄时间：" + TimeUtils.date2String(
                        attribute["bDate"] as Date,
                        "yyyy-MM-dd HH:mm"
                    )
                }
                if (attribute["weahter"] != null) {
                    detail += ",天气：" + attribute["weahter"] as String
                }
                if (attribute["temperature"] != null) {
                    detail += ",气温：" + attribute["temperature"] as String + "℃"
                }
                if (attribute["pressure"] != null) {
                    detail += ",气压：" + attribute["pressure"] as String
                }
                if (attribute["windDirection"] != null) {
                    detail += "，风向：" + attribute["windDirection"] as String
                }
                if (attribute["windPower"] != null) {
                    detail += "，风力：" + attribute["windPower"] as String
                }
            }
            typeName = "钓获记录"
        }
        // The shared widgets are filled from whichever attribute map was chosen above: crUID
        // drives share visibility, files refills the image grid and id drives the record list.
        setTitle(title, detail)
        this.typeText.text = typeName
        tagsView.tags = tags
        setToolBar(type, attribute["crUID"] as String?)
        // Cleared on every call, so a target without files shows an empty grid rather than the
        // previous target's images.
        images.clear()
        if (attribute["files"] != null) { //图片不为空
            val files = attribute["files"] as String
            // files holds a JSON array of PointInfoImage, parsed with a TypeToken so the list
            // keeps its element type.
            val imageList: List<PointInfoImage> =
                fragment.gson.fromJson(files, object : TypeToken<List<PointInfoImage>>() {}.type)
            images.addAll(imageList)
        }
        pointImageViewAdapter.notifyDataSetChanged()
        setTableView(fragment,type, attribute["id"] as String?)
    }

    /**
     * IMAGE_TEMP shows Add and hides Detail and Share. Other types hide Add, show Detail and show
     * Share only when a user is logged in and their id equals crUID, so a null crUID or no user
     * hides it. Navi and Del are never changed here.
     */
    fun setToolBar(type: String, crUID: String?) { //type是指点的类型，但crUid为创建用户的ID
        if (type == PointType.IMAGE_TEMP.type) { //如果目标为IMAGE_TEMP，那么显示添加按钮
            toolbarMenuAddTo.isVisible = true
            toolbarMenuDetail.isVisible = false
            toolbarMenuShare.isVisible = false
        } else {
            toolbarMenuAddTo.isVisible = false
            toolbarMenuDetail.isVisible = true
            val user = GApplication.user
            if (null != user && crUID == user.id) {
                toolbarMenuShare.isVisible = true
            } else {
                toolbarMenuShare.isVisible = false
            }
        }
    }

    /**
     * Shows the record list and its tag row only for a FISHING_POINT with a non-empty id and hides
     * both for anything else. The list is cleared first so the previous point's records never
     * linger, then cached JSON under getFishPointInfos plus the id is shown, and a pageList
     * request filtered on pointID, newest crDate first, replaces it. A successful reply with no
     * records keeps the cached list and leaves the cache unchanged.
     */
    fun setTableView(fragment: HomeFragment,type: String, id: String?) { //type是指点的类型，id为点的ID
        if (type == PointType.FISHING_POINT.type && !Utils.isEmpty(id)) {
            // A bare expression whose only effect is to smart-cast id to non-null for the rest of
            // this branch.
            id!!
            fishingPointInfoTags.visibility = View.VISIBLE
            pointInfoListView.visibility = View.VISIBLE
            pointInfoList.clear()
            pointInfoAdapter.notifyDataSetChanged()
            if (null != DataCache.get("getFishPointInfos" + id)) { //先显示缓存的内容
                val jsonStr: String? =
                DataCache.get("getFishPointInfos" + id)
                val list: List<PointInfo> = fragment.gson.fromJson(jsonStr, object : TypeToken<List<PointInfo>>() {}.type)
                pointInfoList.addAll(list)
                pointInfoAdapter.notifyDataSetChanged()
            }
            //查询子内容
            val header: GMap<String, Any> = GMap<String, Any>().add("act", "pageList")
            val m: GMap<String, Any> = GMap<String, Any>().add("key", "pointID").add("val", id)
            val param: GMap<String, Any> = GMap<String, Any>()
                .add("order", "crDate desc")
                .add("condition",
                    mutableListOf<GMap<String, Any>>(m))
            val query: String = SR.getUDParm(header, param)
            SR().setActivity(fragment.mainActivity)
                .getApi(
                    ApiClient.instance.service
                        .pointPageList(query, PointType.FISHING_POINT_INFO.type)
                ) { result: ResultVO ->
                    if (result.isSuccess) {
                        if (result.data != null && result.data!!.size > 0) {
                            val pointInfos: MutableList<PointInfo> =
                                ArrayList<PointInfo>()
                            val data: List<Map<String, Any>> =
                                result.data as List<Map<String, Any>>
                            for (da in data) {
                                fragment.pointInfoManager.handleResultVOToPointInfo(da)
                                pointInfos.add(
                                    fragment.pointInfoManager.handleResultVOToPointInfo(
                                        da
                                    )
                                )
                            }
                            val json: String = fragment.gson.toJson(pointInfos)
                            // This key must match the one read above: the prefix joined directly
                            // to the id with nothing between.
                            DataCache.set(
                                "getFishPointInfos$id", json
                            )
                            // Cleared again so the cached records shown earlier are replaced, not
                            // duplicated.
                            pointInfoList.clear()
                            pointInfoList.addAll(pointInfos)
                            pointInfoAdapter.notifyDataSetChanged()
                        }
                    } else {
                        ToastUtils.showLong(result.msg)
                    }
                }
        } else {
            fishingPointInfoTags.visibility = View.GONE
            pointInfoListView.visibility = View.GONE
        }
    }

    //region toolbar
    fun naviClicked(fragment: HomeFragment) {
        if (null == marker) {
            return
        }
        val title = marker!!.attributes["name"] as String?
        val longitude = marker!!.attributes["longitude"] as String?
        val latitude = marker!!.attributes["latitude"] as String?
        val point: Point
        if (!Utils.isEmpty(longitude) && !Utils.isEmpty(latitude)) {
            point = MapUtils.getPoint(longitude!!, latitude!!)
            MapUtils.navi(
                fragment.mainActivity,
                point,
                title
            )
        }
    }

    /**
     * Opens the detail screen matching the marker's type, passing its id and isLocal false. MARKER
     * and IMAGE_TEMP targets start nothing. type and id must be present strings, since the casts
     * run before the type check.
     */
    fun detailClicked(fragment: HomeFragment) {
        if (null == marker) {
            return
        }
        val type = marker!!.attributes["type"] as String
        val id = marker!!.attributes["id"] as String
        var intent: Intent? = null
        if (type == PointType.FISHING_POINT.type) {
            intent = Intent(fragment.mainActivity, FishingPointActivity::class.java)
        } else if (type == PointType.FISHING_POINT_INFO.type) {
            intent = Intent(fragment.mainActivity, FishingPointInfoActivity::class.java)
        } else if (type == PointType.MAP_MARKER.type) {
            intent = Intent(fragment.mainActivity, MapMarkerActivity::class.java)
        }
        if (null != intent) {
            intent.putExtra("id", id)
            intent.putExtra("isLocal", false)
            fragment.startActivity(intent)
        }
    }

    /**
     * Opens a full-screen viewer over every image's image string, starting at position and
     * animating from the tapped thumbnail, which is looked up in the grid by that position.
     */
    fun imageClicked(fragment: HomeFragment,position: Int) {
        val srcView =
            imagesRecyclerView.layoutManager!!.findViewByPosition(position)!!.findViewById<ImageView>(R.id.layout_grid_view_item_image)

        val imagesStr: MutableList<String> = ArrayList()
        for (image in images) {
            imagesStr.add(image.image)
        }

        XPopup.Builder(fragment.mainActivity)
            .asImageViewer(srcView, position, imagesStr, { popupView, index ->
                imagesRecyclerView.scrollToPosition(index)
                // Swaps the viewer's source view to the thumbnail now at index, so the viewer's
                // animations line up with it; a thumbnail not laid out yet leaves it without one.
                val newSrcView = imagesRecyclerView.layoutManager!!.findViewByPosition(index)?.findViewById<ImageView>(R.id.layout_grid_view_item_image)
                popupView.updateSrcView(newSrcView)
            }, SmartGlideImageLoader()).show()
    }

    /**
     * Dismisses any callout, then deletes by type. An IMAGE_TEMP graphic is removed locally
     * without asking. FISHING_POINT and MAP_MARKER ask for confirmation and call the server,
     * removing the graphic and closing the panel only on success; a failure shows the server's
     * message and leaves both in place. Other types get only the callout dismissal.
     */
    fun delClicked(fragment: HomeFragment) {
        if (null == marker) {
            return
        }
        fragment.mapView.callout.dismiss()
        val attributes: Map<String, Any> = marker!!.attributes
        val type = attributes["type"] as String
        val id = attributes["id"] as String
        if (type == PointType.IMAGE_TEMP.type) { //删除临时图片
            fragment.delGraphic(id)
            // Closed the normal way: the sub-panel too, and the bottom navigation comes back.
            setTarget(fragment, null, null)
        } else if (type == PointType.FISHING_POINT.type || type == PointType.MAP_MARKER.type) {
            XPopup.Builder(fragment.mainActivity).asConfirm(
                "提示",
                "是否删除当前地图标记"
            ) {


                val share: String? = attributes["share"] as String?
                if (!Utils.isEmpty(share)) { //如果share这个字段有内容，说明是共享使用删除，直接调用ShareToUser/Delete，否则为删除自己的钓点
                    // The loading popup cannot be dismissed by touching outside; the reply
                    // dismisses it on success and failure alike.
                    loadingPopupView.show()
                    SR().setActivity(fragment.mainActivity)
                        .getApi(
                            ApiClient.instance.service
                                .pointShareToUserDelete(id)
                        ) { result: ResultVO ->
                            loadingPopupView.dismiss()
                            if (result.isSuccess) {
                                fragment.delGraphic(id)
                                setTarget(fragment, null, null)
                            } else {
                                ToastUtils.showLong(result.msg)
                            }
                        }
                } else {
                    loadingPopupView.show()
                    val query: String = SR.getUDParm(null, GMap<String, Any>().add("id", id))
                    SR().setActivity(fragment.mainActivity)
                        .getApi(ApiClient.instance.service
                            .pointDelete(query, type)) { result: ResultVO ->
                            loadingPopupView.dismiss()
                            if (result.isSuccess) {
                                fragment.delGraphic(id)
                                setTarget(fragment, null, null)
                            } else {
                                ToastUtils.showLong(result.msg)
                            }
                        }
                }
            }.show()
        }
    }

    /***
     * 添加到。因为只有临时图片才有这个功能，所以可以直接保存。
     * 将当前临时图片添加到钓点或者标记上。
     */
    fun addTo(fragment: HomeFragment) {
        // Copied to a local so the list callback keeps working on the image tapped now, even if
        // marker changes before a choice is made.
        val m = marker
        if (null == m) {
            ToastUtils.showLong("为能获取当前的图片")
            return
        }
        if (m.attributes["type"] != PointType.IMAGE_TEMP.type) { //目标为临时图片才显示
            return
        }
        // Index 0 creates a fishing point and index 1 a map marker; the callback tests these same
        // indices, so reordering the items means reordering both.
        val items = arrayOf("钓点", "标记")
        XPopup.Builder(fragment.mainActivity).asBottomList(
            "选择要添加的类型",
            items
        ) { position, text ->
            if (position == 0 || position == 1) {
                val pointInfo = PointInfo()
                pointInfo.pointInfoMain.latitude = m.attributes["latitude"] as String
                pointInfo.pointInfoMain.longitude = m.attributes["longitude"] as String
                var intent: Intent? = null
                if (position == 0) {
                    pointInfo.pointInfoMain.type = PointType.FISHING_POINT
                    intent = Intent(
                        fragment.mainActivity,
                        FishingPointActivity::class.java
                    )
                } else if (position == 1) {
                    pointInfo.pointInfoMain.type = PointType.MAP_MARKER
                    intent = Intent(
                        fragment.mainActivity,
                        MapMarkerActivity::class.java
                    )
                }
                if (null == intent) {
                    return@asBottomList
                }
                // The temporary image's JSON lives under marketAttributeKey. Its bytes are written
                // to a new UUID-named jpeg under G.G_PATH_IMAGE and to the thumbnail path from
                // getThumName, then nulled, so the PointInfo handed to save no longer holds them.
                val image: PointInfoImage  =
                    fragment.gson.fromJson<PointInfoImage>(
                        m.attributes[marketAttributeKey] as String,
                        PointInfoImage::class.java
                    )
                image.fileName = UUID.randomUUID().toString() + ".jpeg"
                val path: String = G.G_PATH_IMAGE + image.fileName!!
                val thumName = PointInfoImage.getThumName(path)
                FileIOUtils.writeFileFromBytesByChannel(path, image.binaryFile, true)
                FileIOUtils.writeFileFromBytesByChannel(thumName, image.binaryThumbFile, true)
                image.binaryFile = null
                image.binaryThumbFile = null
                pointInfo.pointInfoImage.add(image)
                // Saved before the editor starts, since the editor is sent the new id with isLocal
                // true; the temporary graphic is then removed and the panel hidden.
                fragment.pointInfoManager.save(pointInfo, false)
                intent.putExtra("isLocal", true)
                intent.putExtra("id", pointInfo.pointInfoMain.id)
                fragment.startActivity(intent)
                fragment.delGraphic(m.attributes["id"] as String?)
                homeMapTargetInfoLayout.visibility = View.GONE
                fragment.showMapMarkerInfo = false
            }
        }.show()
    }

    /**
     * Sends the share screen ShareType.POINT and a JSON list with one entry holding the marker's
     * type, id as pointID, and name. All three must be present strings, since the casts throw on
     * null; setToolBar shows Share only when the current user created the point.
     */
    fun shareTo(fragment: HomeFragment) {
        if (null == marker) {
            return
        }
        var intent: Intent = Intent(fragment.mainActivity, ShareToMobilePhoneActivity::class.java)
        val attributes = marker!!.attributes
        intent.putExtra("type", ShareType.POINT.type)
        val s: GMap<String, Any> = GMap<String, Any>().add("type", attributes["type"] as String)
            .add("pointID", attributes["id"] as String)
            .add("name", attributes["name"] as String)
        val list: List<GMap<String, Any>> =
            arrayListOf(s)
        val json: String = fragment.gson.toJson(list)
        intent.putExtra("shareMap", json)
        fragment.startActivity(intent)
    }

//endregion
}
