/*
 * Shows one recorded track, chosen by id from the shared G.G_RECODE_TRACK_LIST_HI, as a blue
 * polyline on an ArcGIS map. Buttons recenter on the user, reset the map to north and change the
 * map type. The options menu deletes the record, shares it or takes a screenshot. Sharing first
 * uploads a record whose updateState is not "1", puts the server's copy into the shared list and
 * then opens ShareToMobilePhoneActivity. Deleting and uploading both change the shared list and
 * send a local "recode_track_map_del" broadcast. The lateinit fields are set only in onCreate,
 * after the record is found, and the menu actions and onDestroy rely on them.
 */
package com.alrilin.fishing_map_kotlin.ui.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.esri.arcgisruntime.geometry.PolylineBuilder
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.LocationDisplay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.RecodeTrackList
import com.alrilin.fishing_map_kotlin.dom.ShareType
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.map.MapViewUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.ShotCutUtils
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.UUID

/**
 * 轨迹记录地图
 */
class RecodeTrackHIMapActivity : RxAppCompatActivity() {
    /**
     * Built in onCreate with dismissOnTouchOutside(false), so the screen is blocked while an
     * upload or a server delete is pending. Each server reply dismisses it first.
     */
    lateinit var loadingPopupView: LoadingPopupView
    /**
     * Holds the same object found in G.G_RECODE_TRACK_LIST_HI, not a copy. After an upload, the
     * list holds the server's object, while this field still points to the one found at start.
     */
    lateinit var recodeTrackList: RecodeTrackList
    lateinit var mapView: MapView
    lateinit var toMeLocation: ImageButton                  // 返回到我的位置按钮
    lateinit var northCompass: ImageButton                  // 重置指北按钮
    lateinit var locationDisplay: LocationDisplay
    /**
     * Serializes the tracks for upload and converts the server's reply back into a
     * RecodeTrackList.
     */
    val gson: Gson = JsonUtil.gson

    companion object {
        private const val TAG = "RecodeTrackHIMapActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recode_track_h_i_map)

        // Only the id is passed in. The record itself is looked up in the in-memory
        // G.G_RECODE_TRACK_LIST_HI.
        val id = intent.getStringExtra("id")
        if (!Utils.isEmpty(id)) {
            for (list in G.G_RECODE_TRACK_LIST_HI) {
                if (list.id == id) {
                    recodeTrackList = list
                    break
                }
            }
        } else {
            finish()
        }

        // finish() does not end onCreate, so an empty id or an id with no match in
        // G.G_RECODE_TRACK_LIST_HI leaves recodeTrackList unset. This check is what returns before
        // any use of it.
        if (!::recodeTrackList.isInitialized) {
            finish()
            return
        }

        // A null track list returns at once. An empty list only calls finish(), so the map below
        // is still built with an empty polyline before the screen closes.
        if (recodeTrackList.recodeTracks != null) {
            if (recodeTrackList.recodeTracks!!.size == 0) finish()
        } else {
            finish()
            return
        }


        /**
         * 返回按钮
         */
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        // Created once and reused by both the upload and the server delete.
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()
        mapView = findViewById(R.id.activity_recode_track_hi_map)
        toMeLocation = findViewById(R.id.activity_recode_track_hi_map_to_me_location)
        northCompass = findViewById(R.id.activity_recode_track_hi_map_north_compass)
        //关闭"Powered by Esri" 字样
        mapView.isAttributionTextVisible = false
        //默认的地图
        mapView.map = MapUtils.getMap()
        //获取定位显示管理
        //定位信息
        locationDisplay = mapView.locationDisplay

        //设置地图类型
        MapViewUtils.setMapType(mapView)

        //设置自动定位展示类型  自动展示到中心点
        locationDisplay.autoPanMode = LocationDisplay.AutoPanMode.RECENTER

        // Starts the location updates that the RECENTER auto-pan mode follows. onDestroy stops
        // them.
        locationDisplay.startAsync()

        toMeLocation.setOnClickListener {
            MapViewUtils.setCurrentLocation(mapView, toMeLocation)
        }

        /**
         * 懵圈的地图，重置到上北
         */
        northCompass.setOnClickListener {
            mapView.setViewpointRotationAsync(0.0)
        }

        //地图旋转监听
        mapView.addMapRotationChangedListener {
            // The compass counter-rotates so it keeps pointing north. For example, a map rotated
            // 30 degrees turns the icon to -30 degrees.
            northCompass.rotation = -mapView.mapRotation.toFloat()
        }

        findViewById<ImageButton>(R.id.activity_recode_track_hi_map_change_map).setOnClickListener {
            MapViewUtils.changeMap(mapView, this)
        }


        val graphicsOverlay = GraphicsOverlay()
        // Points are built in the MapUtils.ref spatial reference. A track point with an empty
        // longitude or latitude is skipped, and the line joins the rest in list order. If the
        // middle one of three points has no latitude, the result is one segment from the first
        // point to the third.
        val polylineBuilder = PolylineBuilder(MapUtils.ref)
        recodeTrackList.recodeTracks!!.forEach {
            if (!Utils.isEmpty(it.longitude) && !Utils.isEmpty(it.latitude)) {
                val point = MapUtils.getPoint(it.longitude!!, it.latitude!!)
                polylineBuilder.addPoint(point)
            }
        }

        val graphic = Graphic(
            polylineBuilder.toGeometry(),
            SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, Color.BLUE, 2f)
        )
        graphicsOverlay.graphics.add(graphic)
        mapView.graphicsOverlays.add(graphicsOverlay)

        //将地图中心移动到记录的位置
        if (!Utils.isEmpty(recodeTrackList.latitude) && !Utils.isEmpty(recodeTrackList.longitude)) {
            val point = MapUtils.getPoint(recodeTrackList.longitude!!, recodeTrackList.latitude!!)
            // Centres on the record's own stored coordinates, not on any track point, at scale
            // 12000. A record with no coordinates keeps the map's default view.
            mapView.setViewpointCenterAsync(
                point,
                12000.0
            )
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_recode_track_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item returns true directly. Every other item falls through to super after
        // its action.
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_recode_track_map_share_del -> {
                del()
            }
            R.id.menu_recode_track_map_share_phone -> {
                // An updateState of "1" is treated as already uploaded, so sharing opens at once
                // with no network call.
                if (recodeTrackList.updateState == "1") {
                    toShare()
                } else {
                    loadingPopupView.show()
                    val json = gson.toJson(recodeTrackList.recodeTracks!!)

                    // The tracks go as a text-file part named "file", with a random UUID file name
                    // so no two uploads share a name.
                    val fileName = "${UUID.randomUUID()}.txt"
                    val recodeTrackBody =
                        json.toRequestBody("text/plain".toMediaTypeOrNull())
                    val list: MutableList<MultipartBody.Part> = mutableListOf()
                    list.add(
                        MultipartBody.Part.createFormData(
                            "file",
                            fileName,
                            recodeTrackBody
                        )
                    )

                    // The record without its tracks is encoded twice. Its JSON becomes the string
                    // value of the "data" key, and that map is encoded again as the "data" form
                    // field.
                    val recodeTrackListBody = gson.toJson(
                        GMap<String, String>().add(
                            "data",
                            gson.toJson(
                                recodeTrackList.copyWithoutTracks
                            )
                        )
                    )
                    list.add(MultipartBody.Part.createFormData("data", recodeTrackListBody))
                    SR().setActivity(this).getApi(
                        ApiClient.instance.service.recodeTrackListUpload(
                            list
                        )
                    ) { vo ->
                        loadingPopupView.dismiss()
                        // DATA_EXISTS counts as success, so a record the server already has still
                        // goes on to sharing. Only the first element of vo.data is used. Null or
                        // empty data dismisses the popup with no share and no message.
                        if (vo.isSuccess || vo.code == ResultCode.DATA_EXISTS) {
                            if (vo.data != null && vo.data!!.size > 0) {
                                // A round trip through JSON turns whatever type vo.data holds into
                                // a RecodeTrackList. The local tracks are then put back on the
                                // server's copy.
                                val uploaded = gson.fromJson(
                                    gson.toJson(vo.data!![0]),
                                    RecodeTrackList::class.java
                                )
                                uploaded.recodeTracks = recodeTrackList.recodeTracks

                                // Replaces the entry with the same id. If none matches, the list
                                // is unchanged, but the broadcast below is still sent.
                                for (index in G.G_RECODE_TRACK_LIST_HI.indices) {
                                    if (G.G_RECODE_TRACK_LIST_HI[index].id == uploaded.id) {
                                        G.G_RECODE_TRACK_LIST_HI[index] = uploaded
                                        break
                                    }
                                }

                                LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(Intent("recode_track_map_del"))

                                toShare()
                            }

                        } else {
                            Msg.show(this, vo.msg)
                        }
                    }
                }
            }
            R.id.menu_recode_track_map_share_shot_cut -> {
                ShotCutUtils.shot_cut_image(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun del() {
        // The server call and deleteHIList both need a non-null id, so an empty one stops here
        // with a message.
        if (Utils.isEmpty(recodeTrackList.id)) {
            Msg.show(this, "无效的数据")
            return
        }

        val id = recodeTrackList.id!!

        // The lambda runs only when the user confirms. Cancelling leaves the record and the screen
        // as they are.
        XPopup.Builder(this).asConfirm("提示", "是否删除当前的轨迹记录") {
            // A non-empty updateState other than "1" removes the record locally with no server
            // call. An empty value or "1" goes through the server delete.
            // Either way the screen closes once the record is gone.
            if (!Utils.isEmpty(recodeTrackList.updateState) && recodeTrackList.updateState != "1") {
                deleteHIList(id)
                finish()
            } else {
                loadingPopupView.show()
                SR().setActivity(this).getApi(
                    ApiClient.instance.service.recodeTrackListDelete(id)
                ) { vo ->
                    loadingPopupView.dismiss()
                    // DATA_NOT_EXISTS counts as deleted. On any other error the message is shown
                    // and the record is still removed locally. Every server reply therefore ends
                    // with local removal and finish().
                    if (vo.isSuccess || vo.code == ResultCode.DATA_NOT_EXISTS) {
                        deleteHIList(id)
                    } else {
                        Msg.show(this, vo.msg ?: "删除发生错误")
                        deleteHIList(id)
                    }
                    finish()
                }
            }
        }.show()
    }

    /**
     * 从列表中删除并通知刷新
     */
    fun deleteHIList(id: String) {
        // Stops at the first matching id, so only one entry is removed. The broadcast is sent only
        // when a match was found.
        for (index in G.G_RECODE_TRACK_LIST_HI.indices) {
            if (G.G_RECODE_TRACK_LIST_HI[index].id == id) {
                G.G_RECODE_TRACK_LIST_HI.remove(G.G_RECODE_TRACK_LIST_HI[index])
                LocalBroadcastManager.getInstance(this@RecodeTrackHIMapActivity)
                    .sendBroadcast(Intent("recode_track_map_del"))
                break
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with startAsync in onCreate: the location updates end with the screen. A screen
        // closed for a missing track never built its map.
        if (::locationDisplay.isInitialized) {
            locationDisplay.stop()
            mapView.dispose()
        }
    }

    /**
     * 转换成分享
     */
    fun toShare() {
        val intent = Intent(this, ShareToMobilePhoneActivity::class.java)
        intent.putExtra("type", ShareType.RECODE_TRACK.type)
        intent.putExtra("id", recodeTrackList.id)
        // The id is passed twice: as the "id" extra and inside shareMap, a JSON list with one map,
        // such as [{"recodeTrackID":"abc"}]. The !! throws if the id is null.
        val list = arrayListOf(mapOf("recodeTrackID" to recodeTrackList.id!!))
        val json = gson.toJson(list)
        intent.putExtra("shareMap", json)
        startActivity(intent)
    }
}
