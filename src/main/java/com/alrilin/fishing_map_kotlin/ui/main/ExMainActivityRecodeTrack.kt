/*
 * Records the device's location track and manages saved, server-synced and shared tracks, as
 * extension functions on HomeFragment. initRecodeTrack loads settings and restores the current and
 * saved tracks from SharedPreferences through SpHelper, then merges names and missing tracks from
 * the server. Each location fix goes to recode_track, which either appends it through
 * addRecodeTrack or prompts to close the track; newRecodeTrack archives the points into a
 * RecodeTrackList, saves it and calls uploadRecodeTrackList. All functions share the G globals,
 * the stored JSON lists and the fragment's overlays, and the show functions rebuild those overlays
 * from the lists.
 */
package com.alrilin.fishing_map_kotlin.ui.main

import android.util.Log
import android.view.WindowManager
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.arcgisruntime.mapping.view.Graphic
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.dom.RecodeTrack
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackListShare
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.Utils.isEmpty
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.lxj.xpopup.XPopup
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date
import java.util.HashMap
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 跟踪轨迹
 */
object ExMainActivityRecodeTrack {
    private const val TAG = "ExmainActivityRecodeTrack"

    /**
     * Raised while the new-track prompt is open; recode_track drops every fix until one of the
     * prompt's button callbacks clears it again.
     */
    var isAlteringRecodeTrack = false

    /***
     * 初始化轨迹
     */
    fun HomeFragment.initRecodeTrack() {

        // Recording stays off unless the stored flag turns it on; when on, the screen is kept
        // awake and startUpdatingLocation is called, and when off the keep-awake flag is removed.
        var isRecodeTrack = false
        if (SpHelper.find("g_map_recode_track_key")) {

            isRecodeTrack = SpHelper.sp.getBoolean("g_map_recode_track_key", false)
        }
        G.G_IS_RECODE_TRACK = isRecodeTrack
        if (G.G_IS_RECODE_TRACK) {
            //屏幕常亮
            mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            startUpdatingLocation()
        } else {
            mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        //相差时间
        var recodeTime = 0
        if (SpHelper.find("g_recode_time_key")) {
            recodeTime = SpHelper.sp.getInt("g_recode_time_key", 0)
        }
        // A stored 0 or a missing key both fall back to the default. recode_track compares this
        // value with whole minutes, so the default gap is 60 minutes.
        if (recodeTime != 0) {
            G.G_RECODE_TRACK_TIME = recodeTime
        } else {
            G.G_RECODE_TRACK_TIME = 60
        }
        //最小相差距离

        var recodeDistance = 0
        if (SpHelper.find("g_recode_distance_key")) {
            recodeDistance = SpHelper.sp.getInt("g_recode_distance_key", 0)
        }
        // recode_track multiplies this value by 1000 and compares it with metres, so the default
        // of 5 means 5000 metres.
        if (recodeDistance != 0) {
            G.G_RECODE_TRACK_DISTANCE = recodeDistance
        } else {
            G.G_RECODE_TRACK_DISTANCE = 5
        }

        //初始化当前轨迹，用户保存自动轨迹数据
        var currentTracks: MutableList<String>? = null
        // The stored value is a JSON array of strings, and each string is itself the JSON of one
        // RecodeTrack, so it is parsed twice: once here and once per element.
        if (SpHelper.find("g_map_recode_list_key_current")) {
            currentTracks = JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_key_current", "")
                , List::class.java
            ) as MutableList<String>?
        } else {
            currentTracks = mutableListOf()
        }
        // Points with both coordinates are fed back into the fragment's polyline builder, so the
        // next addRecodeTrack draws the line on from where it stopped; points missing a coordinate
        // are skipped.
        if (currentTracks != null && currentTracks.size > 0) {
            currentTracks.forEach { t ->
                val track = gson.fromJson(t, RecodeTrack::class.java)
                if (!isEmpty(track.latitude) && !isEmpty(track.longitude)) {
                    currentRecodePolylineBuilder.addPoint(
                        MapUtils.getPoint(
                            track.longitude!!,
                            track.latitude!!
                        )
                    )
                }
            }
        }


        //显示本地历史轨迹
        if (SpHelper.find("g_map_recode_show_hi_key")) {
            // The flag changes only when a stored value exists; otherwise G keeps whatever value
            // it held before.
            G.G_RECODE_TRACK_SHOW_HI = SpHelper.sp.getBoolean("g_map_recode_show_hi_key", false)
        }
        //初始化历史轨迹，用户保存自动轨迹数据
        G.G_RECODE_TRACK_LIST_HI = mutableListOf()
        // The in-memory history is rebuilt with only the lists whose crUID matches the signed-in
        // user; saveHIRecodeTrackListToLocal keeps the other users' entries in storage.
        var hiTracks: MutableList<String>? = null
        if (SpHelper.find("g_map_recode_list_hi_key")) {
            hiTracks = JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_hi_key", "")
                , List::class.java
            ) as MutableList<String>?
        } else {
            hiTracks = mutableListOf()
        }
        if (hiTracks != null && hiTracks.size > 0) {
            hiTracks.forEach { t ->
                val trackList = gson.fromJson(t, RecodeTrackList::class.java)
                if (trackList.crUID == GApplication.user?.id) {
                    G.G_RECODE_TRACK_LIST_HI.add(trackList)
                }
            }
        }
        // Local tracks are drawn before the server answers, so they appear at once and the sync
        // only redraws when something changes.
        showHIRecodeTracker()

        //同步服务器轨迹：更新本地轨迹名称，拉取本地没有的轨迹
        SR()
            .setActivity(mainActivity)
            .getApi(ApiClient.instance.service.recodeTrackListGetIDList()) { it ->
                if (it.isSuccess) {
                    // Each server entry is an id and name pair. A local list with the same id
                    // takes the server name, and a redraw is needed only if a name changed. Ids
                    // with no local match are fetched in one request. Example: server gives
                    // a:"Lake" and b:"River", and local holds only a named "Lake1"; a is renamed,
                    // the map is redrawn and b is fetched.
                    if (it.data != null && it.data!!.size > 0) {
                        var isNeedShow = false
                        val ids = mutableListOf<String>()
                        for (recodeTrackList in it.data!! as List<Map<String, String?>>) {
                            val id = recodeTrackList["id"]!!
                            val name = recodeTrackList["name"]!!
                            if (!isEmpty(id) && !isEmpty(name)) {
                                var isHas = false
                                for (hiTrack in G.G_RECODE_TRACK_LIST_HI) {
                                    if (hiTrack.id == id) {
                                        if (hiTrack.name != name) {
                                            isNeedShow = true
                                        }
                                        hiTrack.name = name
                                        isHas = true
                                        break
                                    }
                                }
                                if (!isHas) {
                                    ids.add(id)
                                }
                            }
                        }
                        if (isNeedShow) {
                            showHIRecodeTracker()
                        }
                        if (ids.size > 0) {
                            updateLocalHIRecodeFromServer(
                                ids
                            )
                        }
                    }
                } else {
                    Log.i(TAG, it.msg!!)
                }
            }
    }

    /***
     * 初始化分享给我的轨迹
     */
    fun HomeFragment.initShareToMeRecodeTrack() {
        //读取本地分享给我的轨迹
        G.G_RECODE_TRACK_LIST_HI_SHARE = mutableListOf()
        // Shared tracks are restored from storage, and each is kept only if its endDate is still
        // in the future and its toMobilePhone equals the signed-in user's phone.
        var shareTracks: MutableList<String>? = null
        shareTracks = if (SpHelper.find("g_map_recode_list_hi_share_key")) {
            JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_hi_share_key", "")
                , List::class.java
            ) as MutableList<String>
        } else {
            mutableListOf()
        }

        //初始化分享给我的轨迹
        if (shareTracks.size > 0) {
            // The two log lines print the share's end time and the current time used by the expiry
            // check below.
            shareTracks.forEach { t ->
                val shareTrack = gson.fromJson(t, RecodeTrackListShare::class.java)
                Log.i(TAG, "结束时间：${shareTrack.endDate}")
                Log.i(TAG, "当前时间：${Date()}")

                //过滤掉过期的分享轨迹
                if (shareTrack.endDate != null && shareTrack.endDate!!.time > Date().time && shareTrack.toMobilePhone == GApplication.user!!.mobilePhone) {
                    G.G_RECODE_TRACK_LIST_HI_SHARE.add(shareTrack)
                }
            }
        }

        //请求服务器分享给我的轨迹并显示
        showShareRecodeTracker()
        // The server list is merged into the local one after the local shares are drawn. For each
        // server share, a local copy with the same id that was hidden forces show to false on the
        // server copy, so a hide made on this device survives the replacement.
        SR()
            .setActivity(mainActivity)
            .getApi(ApiClient.instance.service.getShareRecodeTracks()) { it ->
                if (it.isSuccess) {
                    if (it.data != null && it.data!!.isNotEmpty()) {
                        for (recodeTrackListShare in it.data!!.map {
                            gson.fromJson(
                                gson.toJson(it),
                                RecodeTrackListShare::class.java
                            )
                        }) {
                            // Only the show flag is taken over from the local copy; every other
                            // field comes from the server.
                            for (track in G.G_RECODE_TRACK_LIST_HI_SHARE) {
                                if (track.id == recodeTrackListShare.id) {
                                    if (!track.show) {
                                        //如果本地标记不显示的话，不显示
                                        recodeTrackListShare.show = false
                                    }
                                }
                            }
                            // The server's copy replaces the one restored from the local store.
                            G.G_RECODE_TRACK_LIST_HI_SHARE.removeAll { it.id == recodeTrackListShare.id }
                            G.G_RECODE_TRACK_LIST_HI_SHARE.add(recodeTrackListShare)
                        }
                        // Shares that exist only locally stay in the list; the merged list is
                        // written back whole and then redrawn.
                        saveShareHIRecodeTrackListToLocal()
                        showShareRecodeTracker()

                    }
                } else {
                    Log.i(TAG, it.msg!!)
                }
            }
    }

    /***
     * 从服务器拉取本地没有的轨迹
     */
    fun HomeFragment.updateLocalHIRecodeFromServer(
        ids: MutableList<String>
    ) {

        // The ids are sent as one comma-joined string, for example ["a","b"] becomes "a,b". Each
        // returned list is appended to the history as is, then stored and redrawn.
        SR()
            .setActivity(mainActivity)
            .getApi(ApiClient.instance.service.recodeTrackListGetList(ids.joinToString(",") { it })) { it ->
                if (it.isSuccess) {
                    if (it.data != null && it.data!!.size > 0) {
                        for (hiTrack in it.data!!.map {
                            return@map gson.fromJson(
                                gson.toJson(it),
                                RecodeTrackList::class.java
                            ) as RecodeTrackList
                        }) {
                            G.G_RECODE_TRACK_LIST_HI.add(hiTrack)
                        }
                        saveHIRecodeTrackListToLocal()
                        showHIRecodeTracker()

                    }
                } else {
                    Log.i(TAG, it.msg!!)
                }
            }
    }

    /***
     * 自动记录轨迹
     */
    fun HomeFragment.recode_track(point: Point) {
        // The current points are re-read from storage on every fix rather than kept in memory, so
        // the stored list is the one that addRecodeTrack extends and newRecodeTrack clears.
        var currentTracks: MutableList<String>? = null
        currentTracks = if (SpHelper.find("g_map_recode_list_key_current")) {
            JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_key_current", "")
                , List::class.java
            ) as MutableList<String>
        } else {
            mutableListOf<String>()
        }
        // With no earlier point there is nothing to compare, so the first fix goes straight to
        // addRecodeTrack.
        if (currentTracks.size > 0) {
            //当前没有弹框可以添加历史轨迹
            if (isAlteringRecodeTrack)
                // A fix that arrives while the prompt is open is discarded, not queued.
                return

            //最后一个点，判断是否需要新建轨迹
            val lastTrackJson = currentTracks[currentTracks.size - 1]
            val lastTrack = gson.fromJson(lastTrackJson, RecodeTrack::class.java)
            if (lastTrack.recodeDate != null && !isEmpty(lastTrack.latitude) && !isEmpty(lastTrack.longitude)) {

                val lastTime = lastTrack.recodeDate!!
                Log.i(TAG, "时间：${gson.toJson(Date())}--${gson.toJson(lastTime)}")
                // Whole seconds since the last stored point. A value of 0 means a second fix
                // within the same second, and it is dropped.
                val quotient: Long = (Date().time - lastTime.time) / 1000 // 秒
                if(quotient==0L){
                    Log.i(TAG, "时间=0")
                    return
                }
                //距离
                val lastLatitude = lastTrack.latitude!!
                val lastLongitude = lastTrack.longitude!!
                val distance = MapUtils.getDistance(
                    point.y.toString(),
                    point.x.toString(), lastLatitude, lastLongitude
                )
                // Fixes less than 2 metres from the last point are dropped, so standing still adds
                // no points.
                if (distance < 2) {
                    //最小距离2米
                    Log.i(TAG, "距离小于")
                    return
                }
                // Minutes are truncated. With the default of 60, a gap of 3659 s gives 60 and no
                // prompt, while 3660 s gives 61 and a prompt. Distance is truncated too: 5000.9 m
                // becomes 5000, which does not exceed 5000, and 5001 m does.
                val time = (quotient / 60).toInt()
                // The distance in the prompt text is truncated to whole kilometres, so 4800 m
                // shows as 0 and 5999 m as 5.
                val tips = "当前位置距离最后一个位置时间间隔：${time}分钟，位置距离：${(distance / 1000).toInt()}公里，是否生成新的轨迹？"
                Log.i(TAG, "间隔时间：$quotient")
                if (time > G.G_RECODE_TRACK_TIME || distance.toInt() > G.G_RECODE_TRACK_DISTANCE * 1000) {
                    // Both prompts close only through their buttons, so one of the callbacks below
                    // always clears the flag.
                    val builder = XPopup.Builder(mainActivity).dismissOnTouchOutside(false).dismissOnBackPressed(false)
                    // Confirming opens the name input. Declining appends the triggering fix to the
                    // current track, as if no threshold had been passed.
                    builder.asConfirm(
                        "提示", tips,
                        {
                            val inputBuilder = XPopup.Builder(mainActivity).dismissOnTouchOutside(false).dismissOnBackPressed(false)
                            inputBuilder.asInputConfirm("提示", "请输入轨迹名称", null, null, { name ->

                                // The point that triggered the prompt is not added; newRecodeTrack
                                // archives the old points under the old name and empties the
                                // current list, so the next fix starts the new track, which gets
                                // the name entered here.
                                newRecodeTrack()
                                SpHelper.put("g_current_recode_track_name", name)
                                isAlteringRecodeTrack = false
                            }, {
                                // Cancelling the name keeps the current track, as declining does.
                                addRecodeTrack(
                                    point,
                                    currentTracks
                                )
                                isAlteringRecodeTrack = false
                            }, 0).show()
                        },
                        {
                            addRecodeTrack(
                                point,
                                currentTracks
                            )
                            isAlteringRecodeTrack = false
                        }
                    ).show()
                    // The flag is raised right after the prompt is shown, and the return skips
                    // appending the triggering fix; the callbacks decide what happens to it.
                    isAlteringRecodeTrack = true
                    return
                }
            }
        }
        // Reached when there is no earlier point, when the last point lacks a date or a
        // coordinate, or when neither threshold is exceeded.
        addRecodeTrack(point, currentTracks)

    }

    /**
     * 添加记录
     * */
    fun HomeFragment.addRecodeTrack(
        point: Point,
        currentTracks: MutableList<String>
    ) {
        // The point takes the current time, not the fix time, and stores x as longitude and y as
        // latitude, both as strings.
        val recodeTrack = RecodeTrack()
        recodeTrack.recodeDate = Date()
        recodeTrack.longitude = point.x.toString()
        recodeTrack.latitude = point.y.toString()
        val newTrack = gson.toJson(recodeTrack)
        // The caller's list is the one just read from storage, and the whole list is written back,
        // so passing any other list would replace the stored points.
        currentTracks.add(newTrack)
        //存储本地
        SpHelper.put("g_map_recode_list_key_current", currentTracks)
        //添加图层显示
        currentRecodePolylineBuilder.addPoint(MapUtils.getPoint(point.x, point.y))
        //清空显示
        currentRecodeTrackOverlayer.graphics.clear()
        // The overlay is cleared and refilled with one graphic built from the builder's full
        // geometry, so the current track is always a single polyline.
        currentRecodeTrackOverlayer.graphics.add(
            Graphic(
                currentRecodePolylineBuilder.toGeometry(),
                HashMap<String, Any>(),
                currentRecodeLineSymbol
            )
        )
    }

    /***
     * 生成新的轨迹
     **/

    fun HomeFragment.newRecodeTrack() {
        // The stored points are read first, because the next lines reset the builder, the stored
        // list and the overlay before the archive is built.
        val currentTracks = if (SpHelper.find("g_map_recode_list_key_current")) {
            JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_key_current", "")
                , List::class.java
            ) as MutableList<String>
        } else {
            mutableListOf<String>()
        }
        //清空本地当前轨迹
        currentRecodePolylineBuilder = PolylineBuilder(MapUtils.ref)
        SpHelper.put("g_map_recode_list_key_current", mutableListOf<String>())
        //清空地图当前图层
        currentRecodeTrackOverlayer.graphics.clear()

        val list = RecodeTrackList()
        list.recodeTracks = mutableListOf()
        for (track in currentTracks) {
            list.recodeTracks?.add(gson.fromJson(track, RecodeTrack::class.java)!!)
        }
        // Fewer than two points are not archived; since storage and the map were already cleared
        // above, such a track is dropped.
        if (list.recodeTracks!!.size < 2)
            return

        // Each archive gets a random UUID as its id, plus the signed-in user's id as creator and
        // the current time as its creation date.
        list.id = UUID.randomUUID().toString()
        list.crUID = GApplication.user?.id
        list.crDate = Date()
        // The name saved earlier through the prompt is used; a missing or blank name becomes
        // "未命名".
        val name = if (SpHelper.find("g_current_recode_track_name")) {
            SpHelper.sp.getString("g_current_recode_track_name", "")!!
        } else {
            ""
        }
        if (!isEmpty(name)) {
            list.name = name
        } else {
            list.name = "未命名"
        }

        // The first and last points supply the start and end time and position, and continuousTime
        // is Utils.getDatePoor of the end and start dates.
        val sTrack = list.recodeTracks!!.first()
        val eTrack = list.recodeTracks!!.last()
        list.recodeDate = sTrack.recodeDate
        list.longitude = sTrack.longitude
        list.latitude = sTrack.latitude

        list.recodeDate1 = eTrack.recodeDate
        list.longitude1 = eTrack.longitude
        list.latitude1 = eTrack.latitude

        if (sTrack.recodeDate!=null && eTrack.recodeDate!=null) {
            list.continuousTime = Utils.getDatePoor(eTrack.recodeDate!!, sTrack.recodeDate!!)
        }

        // lastTrack starts as an empty RecodeTrack without coordinates, so the first point adds no
        // distance. A point missing a coordinate adds nothing and also breaks the segment after
        // it, because lastTrack is updated anyway.
        var lastTrack: RecodeTrack? = RecodeTrack()
        var distance = 0.0
        // Each point's recodeDate is set to null after the start and end dates have been copied,
        // so archived points keep only coordinates.
        list.recodeTracks!!.forEach { track ->
            track.recodeDate = null
            if (lastTrack != null) {
                val lastLatitude = lastTrack!!.latitude
                val lastLongitude = lastTrack!!.longitude
                val trackLatitude = track.latitude
                val trackLongitude = track.longitude
                if (!isEmpty(lastLatitude) && !isEmpty(lastLongitude) && !isEmpty(trackLatitude) && !isEmpty(
                        trackLongitude
                    )
                ) {
                    val lastPt = MapUtils.getPoint(lastLongitude!!, lastLatitude!!)
                    val trackPt = MapUtils.getPoint(trackLongitude!!, trackLatitude!!)
                    distance += MapUtils.getDistance(lastPt, trackPt)
                }
            }
            lastTrack = track
        }
        // Kilometres with at most two decimals, rounded down: 12345.6 m gives 12.3456, which
        // becomes "12.34公里".
        val format = DecimalFormat("0.##")
        format.roundingMode = RoundingMode.FLOOR
        list.distance = format.format(distance / 1000) + "公里"


        //将新的轨迹添加本地历史轨迹
        val hiTracks = if (SpHelper.find("g_map_recode_list_hi_key")) {
            JsonUtil.gson.fromJson(
                SpHelper.sp.getString("g_map_recode_list_hi_key", "")
                , List::class.java
            ) as MutableList<String>
        } else {
            mutableListOf<String>()
        }

        val strTrackList = gson.toJson(list)
        hiTracks.add(strTrackList)
        //存储本地
        SpHelper.put("g_map_recode_list_hi_key", hiTracks)
        //添加地图显示
        G.G_RECODE_TRACK_LIST_HI.add(list)

        showHIRecodeTracker()

        //上传轨迹到服务器
        uploadRecodeTrackList()
    }

    /***
     * 上传轨迹到服务器
     */
    fun HomeFragment.uploadRecodeTrackList() {
        //遍历历史轨迹-未上传的离线轨迹
        if (G.G_RECODE_TRACK_LIST_HI.size > 0)
            // A list counts as uploaded only when updateState is "1" (null is taken as "0"), and
            // lists without points are skipped; every other list is sent again on each call.
            G.G_RECODE_TRACK_LIST_HI.forEachIndexed { index, trackList ->
                //过滤已上传轨迹
                if ((trackList.updateState ?: "0") != "1" && trackList.recodeTracks != null) {
                    //轨迹详情作为txt文件内容
                    val fileContent = gson.toJson(trackList.recodeTracks!!)
                    //文件名
                    val fileName = UUID.randomUUID().toString() + ".txt"
                    // 使用 MultipartBody.Part.createFormData() 方法创建 MultipartBody.Part 组件
                    val parts = mutableListOf<MultipartBody.Part>()
                    // The points travel as a text file under a random name, and the "data" part
                    // holds JSON whose "data" value is itself the list's JSON without points.
                    parts.add(
                        MultipartBody.Part.createFormData(
                            "file", // 字段名
                            fileName, // 文件名
                            fileContent.toRequestBody("text/plain".toMediaTypeOrNull()) // 文本数据和媒体类型
                        )
                    )
                    //保存轨迹基本数据到服务器
                    parts.add(
                        MultipartBody.Part.createFormData(
                            "data", // 字段名
                            //对象转json
                            gson.toJson(GMap<String, Any>().add("data", gson.toJson(trackList.copyWithoutTracks)))
                        )
                    )


                    //请求上传到服务器
                    SR()
                        .setActivity(mainActivity)
                        .getApi(ApiClient.instance.service.recodeTrackListUpload(parts)) {

                            // DATA_EXISTS is handled like success. The server's first record
                            // replaces the entry at the index captured when the loop ran, and the
                            // local points are put back onto it because the server record lacks
                            // them.
                            if (it.isSuccess || it.code == ResultCode.DATA_EXISTS) {
                                if (it.data != null && it.data!!.size > 0) {

                                    val saveTrack = gson.fromJson(
                                        gson.toJson(it.data!![0]),
                                        RecodeTrackList::class.java
                                    ) as RecodeTrackList

                                    //保留本地轨迹点
                                    saveTrack.recodeTracks = trackList.recodeTracks

                                    G.G_RECODE_TRACK_LIST_HI[index] = saveTrack
                                    saveHIRecodeTrackListToLocal()
                                }
                            } else {
                                Log.i(TAG, it.msg ?: "上传轨迹错误")
                            }
                        }
                }
            }
    }

    /***
     * 保存历史轨迹到本地
     */
    fun HomeFragment.saveHIRecodeTrackListToLocal() {
        // The stored history is rebuilt in full on each save instead of being edited in place.
        val trackList = mutableListOf<String>()
        // The list in memory holds the current user's tracks only; the stored tracks of other
        // users who used this phone are kept.
        if (SpHelper.find("g_map_recode_list_hi_key")) {
            (JsonUtil.gson.fromJson(SpHelper.sp.getString("g_map_recode_list_hi_key", ""), List::class.java) as List<String>)
                .filterTo(trackList) { gson.fromJson(it, RecodeTrackList::class.java).crUID != GApplication.user?.id }
        }
        // The current user's lists are appended after the other users' entries, in in-memory
        // order.
        G.G_RECODE_TRACK_LIST_HI.forEach { track ->
            trackList.add(gson.toJson(track))
        }
        //存储本地
        SpHelper.put("g_map_recode_list_hi_key", trackList)
    }

    /***
     * 保存分享给我的轨迹到本地
     */
    fun HomeFragment.saveShareHIRecodeTrackListToLocal() {
        // The stored share list is overwritten with exactly the in-memory list, with no per-user
        // or expiry filter.
        val trackList = mutableListOf<String>()
        G.G_RECODE_TRACK_LIST_HI_SHARE.forEach { track ->
            trackList.add(gson.toJson(track))
        }
        //存储本地
        SpHelper.put("g_map_recode_list_hi_share_key", trackList)
    }

    /***
     * 更新显示的历史轨迹
     */
    fun HomeFragment.showHIRecodeTracker() {
        //清空原始
        hiRecodeTrackOverlayer.graphics.clear()
        //显示轨迹
        if (G.G_RECODE_TRACK_SHOW_HI) {
            // The overlay is always cleared first, so turning the flag off leaves the history
            // layer empty. Each list with points becomes one polyline, and points missing a
            // coordinate are left out.
            Log.i(TAG, "历史轨迹数量：${G.G_RECODE_TRACK_LIST_HI.size}")
            G.G_RECODE_TRACK_LIST_HI.forEach { trackList ->
                if (trackList.recodeTracks != null && trackList.recodeTracks!!.size > 0) {
                    val polylineBuilder = PolylineBuilder(MapUtils.ref)
                    trackList.recodeTracks!!.forEach { track ->
                        if (!isEmpty(track.longitude) && !isEmpty(track.latitude)) {
                            polylineBuilder.addPoint(
                                MapUtils.getPoint(
                                    track.longitude!!,
                                    track.latitude!!
                                )
                            )
                        }
                    }

                    hiRecodeTrackOverlayer.graphics.add(
                        Graphic(
                            polylineBuilder.toGeometry(), HashMap(),
                            hiRecodeLineSymbol
                        )
                    )
                }
            }
        }
    }

    /***
     * 更新显示的分享给我的历史轨迹
     */
    fun HomeFragment.showShareRecodeTracker() {
        //清空原始
        shareRecodeTrackOverlayer.graphics.clear()
        //显示轨迹
        Log.i(TAG, "共享轨迹数量：${G.G_RECODE_TRACK_LIST_HI_SHARE.size}")
        // Shared tracks ignore the history flag and are filtered only by each list's own show
        // flag, which comes from the server copy or is forced off by a local hide.
        G.G_RECODE_TRACK_LIST_HI_SHARE.forEach { trackList ->
            if (trackList.show && trackList.recodeTracks != null) {
                val polylineBuilder = PolylineBuilder(MapUtils.ref)
                trackList.recodeTracks!!.forEach { track ->
                    if (!isEmpty(track.longitude) && !isEmpty(track.latitude)) {
                        polylineBuilder.addPoint(
                            MapUtils.getPoint(
                                track.longitude!!,
                                track.latitude!!
                            )
                        )
                    }
                }
                shareRecodeTrackOverlayer.graphics.add(
                    Graphic(
                        polylineBuilder.toGeometry(),
                        GMap<String, Any>(),
                        shareRecodeLineSymbol
                    )
                )
            }
        }
    }

}
