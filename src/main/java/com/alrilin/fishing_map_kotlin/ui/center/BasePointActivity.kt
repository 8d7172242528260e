/*
 * Runs a screen for creating or editing one map point: a name, a note and a grid of photos, kept
 * in a PointInfo and stored through PointInfoManager. initView reads the intent extras and wires
 * the views, the image adapter and a local broadcast receiver. reload then either builds a fresh
 * PointInfo or fetches one, and setData copies it into the form. The form is saved on every
 * onPause unless isClosed is set, and the menu drives upload, delete, share and show-on-map. New
 * photos from camera or album go into images and are saved through completeImage, while image
 * edits made in PointImageActivity come back as broadcasts that patch images in place; type is
 * never assigned here, so it must be set before reload or any save.
 */
package com.alrilin.fishing_map_kotlin.ui.center

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.text.Editable
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.esri.arcgisruntime.geometry.Point
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.dom.ShareType
import com.alrilin.fishing_map_kotlin.manager.PointInfoManager
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.delGraphic
import com.alrilin.fishing_map_kotlin.ui.home.ExMapPoints.reloadPoint
import com.alrilin.fishing_map_kotlin.ui.home.ShareToMobilePhoneActivity
import com.alrilin.fishing_map_kotlin.utils.ExActivityStorePermission
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.GlideEngine
import com.alrilin.fishing_map_kotlin.utils.LocalMediaUtils.Companion.getPointImage
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.view.PointImageViewAdapter
import com.obriro.x.util.ResultVO
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.manager.PictureCacheManager
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

abstract class BasePointActivity : RxAppCompatActivity() {

    /**
     * Built at construction time with this activity, before onCreate has run.
     */
    var pointInfoManager = PointInfoManager(this)

    companion object {
        // Static handoff to PointImageActivity: set to the very same list object as images just
        // before that activity starts, so edits through either name hit one list; onDestroy sets
        // it back to null.
        var pointImages: MutableList<PointInfoImage>? = null
        // Broadcast action whose intent carries the extras "id" (image id) and "rmk" (new note),
        // handled by setModifyPointInfoImage.
        const val POINT_INFO_IMAGE_CHANGED = "point_info_image_changed"//用于多请更新点信息的图片
        const val LONGITUDE = "longitude"
        const val LATITUDE = "latitude"
        private val TAG = "BasePointActivity"
    }

    /**
     * Null only until the first reload; for a new point reload copies the generated id from the
     * new PointInfo, so later saves, deletes and shares all see a non-null id.
     */
    var id: String? = null //当id为空时，表示新增
    /**
     * Chooses local storage versus the server record; it changes the status label, how image
     * deletion works, and is passed on to getInfoByID and to image creation.
     */
    var isLocal = true
    /**
     * True while setData fills the fields, so that save() called during that time writes nothing.
     */
    var isInit = true //表示当前正在初始化，避免在Init时触发保存

    //控件
    lateinit var headerLabel: TextView
    /**
     * Assigned in onCreateOptionsMenu; the reload callback disables it for points created by
     * another user, so it relies on the menu existing by the time that callback runs.
     */
    lateinit var saveBarButton: MenuItem
    lateinit var nameEditText: EditText
    lateinit var rmkEditText: EditText
    lateinit var recyclerView: RecyclerView

    /**
     * Server-side images removed from the grid; they are marked "delete" and appended to the
     * upload payload so the server removes them on the next upload.
     */
    var delImages = mutableListOf<PointInfoImage>()
    /**
     * Backing list of pointImageViewAdapter, so it must be changed in place and followed by
     * notifyDataSetChanged. It may hold an add-image placeholder item, which getData filters out.
     */
    var images = mutableListOf<PointInfoImage>()
    var pointInfo: PointInfo? = null
    /**
     * Set on the first geo lookup, so the address lookup runs at most once per activity instance,
     * even when it fails.
     */
    var isGetLocalName = false//是否已经获得过名称

    //是否已经关闭，关闭后不再保存数据
    var isClosed = false

    lateinit var type: PointType
    lateinit var broadcastReceiver: BroadcastReceiver
    lateinit var localBroadcastManager: LocalBroadcastManager
    /**
     * Modal spinner that an outside touch cannot dismiss; it is shown around getInfoByID and
     * upload and dismissed in their callbacks.
     */
    lateinit var loadingPopupView: LoadingPopupView

    /**
     * Camera permission helper, used by getImageFromCamera; the album path creates its own helper
     * instead.
     */
    var permission = ExActivityStorePermission(this)

    //适配器
    lateinit var pointImageViewAdapter: PointImageViewAdapter
    /**
     * Must run before reload, because it assigns every lateinit view, the loading popup and the
     * adapter that reload and setData use.
     */
    fun initView() {
        loadingPopupView = XPopup.Builder(this).dismissOnTouchOutside(false).asLoading()

        //自动加入ActionBar中的返回箭头
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        //在编辑Point,需要设置初始参数
        val stringExtra = intent.getStringExtra("id")
        isLocal = intent.getBooleanExtra("isLocal", true)
        // A missing or empty "id" extra leaves id null, which reload treats as a new point.
        if (!Utils.isEmpty(stringExtra)) id = stringExtra!!


        // One-shot flags: onResume acts on them once and then clears them.
        openCamara = intent.getBooleanExtra("openCamara", false)
        openAlbum = intent.getBooleanExtra("openAlbum", false)
        onlyCamera = intent.getBooleanExtra("onlyCamera", false)

        //对象关联
        headerLabel = findViewById(R.id.activity_point_state)
        nameEditText = findViewById(R.id.activity_point_name)
        rmkEditText = findViewById(R.id.activity_point_rmk)
        recyclerView = findViewById(R.id.activity_point_images_view)

        //recyclerview--------------------
        pointImageViewAdapter = PointImageViewAdapter(this, images)
        // A tap on the placeholder starts photo picking. Any other tap opens PointImageActivity at
        // that position, with the list shared through pointImages instead of an intent extra.
        pointImageViewAdapter.itemClicked = { position, pointInfoImage ->
            if (pointInfoImage.isAddImage) {
                //先完成命名
                addImages()
            } else {
                var intent = Intent(this, PointImageActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("id", id)
                intent.putExtra("isLocal", isLocal)
                intent.putExtra("type", type.toString())
                pointImages = images
                startActivity(intent)
            }
        }
        // Four photos per row.
        recyclerView.layoutManager = GridLayoutManager(this, 4)
        recyclerView.adapter = pointImageViewAdapter

        //本地广播接口--------------------------------
        //接收图片编辑信息
        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Only the two registered actions reach here: an edited note goes to
        // setModifyPointInfoImage, and a deletion goes to setDelPointInfoImage.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    if (intent.action == POINT_INFO_IMAGE_CHANGED)
                        setModifyPointInfoImage(intent)
                    else if (intent.action == "point_image_del") {
                        setDelPointInfoImage(intent)
                    }
                }
            }
        }
        var intentFilter = IntentFilter()
        intentFilter.addAction("point_image_del")
        intentFilter.addAction(POINT_INFO_IMAGE_CHANGED)
        // Paired with unregisterReceiver in onDestroy; both must stay in step.
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)
        // Removes PictureSelector's cached cropped or compressed files left from earlier picks.
        PictureCacheManager.deleteAllCacheDirFile(this)//清除裁剪之后的缓存

    }

    /**
     * //刷新，在从PointImageActivity返回时，或在加载PointActivity时
     */
    fun reload() {
        // Three cases. With no id, a new PointInfo is built and prefilled from the coordinate
        // extras. With a remote point already loaded, the form is only redisplayed. Any other
        // case, a local point or a remote one not yet fetched, is loaded through getInfoByID.
        if (id == null) {

            pointInfo = PointInfo()
            // Coordinates are copied only when both extras are non-empty, so one coordinate alone
            // is ignored.
            if (!Utils.isEmpty(intent.getStringExtra(LONGITUDE)) && !Utils.isEmpty(intent.getStringExtra(LATITUDE))) {
                pointInfo!!.pointInfoMain.latitude = intent.getStringExtra(LATITUDE)!!
                pointInfo!!.pointInfoMain.longitude = intent.getStringExtra(LONGITUDE)!!
            }
            id = pointInfo!!.pointInfoMain.id
            setData()
        } else if (!isLocal && pointInfo != null) {
            setData()
        } else { //在编辑Point,有ID时，需要获归点信息数据
            loadingPopupView.show()
            pointInfoManager.getInfoByID(id!!, isLocal, type, fun(pi: PointInfo?) {
                loadingPopupView.dismiss()
                if (pi == null) {
                    // A missing local point leaves the form as is. A missing remote id closes the
                    // screen, and isClosed keeps onPause from saving.
                    if (!isLocal) {
                        isClosed = true
                        XPopup.Builder(this)
                            .asConfirm("提示", "无效的id") {
                                finish()
                            }
                          .apply {
                              isHideCancel=true
                          }.show()
                    }
                } else {
                    this.pointInfo = pi

                    setData()
                    // Saving is locked only when crUID is non-empty and differs from the current
                    // user's id. A null user counts as different, and an empty crUID leaves saving
                    // enabled.
                    if (pi.pointInfoMain.crUID != null && pi.pointInfoMain.crUID != "" && pi.pointInfoMain.crUID != GApplication.user?.id) {
                        saveBarButton.isEnabled = false
                    }
                }
            }
            )
        }
    }

    /**
     * Open for subclasses; isInit stays true for the whole fill, so text changes made here never
     * start a save.
     */
    protected open fun setData() {
        isInit = true

        if (pointInfo != null) {
            val spannableFactory = Editable.Factory.getInstance()
            // A null name or note shows as empty text.
            nameEditText.setText(spannableFactory.newEditable(pointInfo!!.pointInfoMain.name ?: ""))
            rmkEditText.setText(spannableFactory.newEditable(pointInfo!!.pointInfoMain.rmk ?: ""))
            setImagesView(pointInfo!!.pointInfoImage)
        }

        //获取名称
        setStatus()
        // May start the one-time async address lookup that fills an empty name.
        getLocationName()

        isInit = false
    }

    /**
     * Writes the form into the existing pointInfo and returns that same object, creating one only
     * if none exists yet; callers therefore change pointInfo itself.
     */
    protected open fun getData(): PointInfo {
        if (pointInfo == null)
            pointInfo = PointInfo()

        pointInfo!!.pointInfoMain.name = nameEditText.text.toString()
        pointInfo!!.pointInfoMain.rmk = rmkEditText.text.toString()
        // The activity's type wins over the type stored on the loaded record.
        pointInfo!!.pointInfoMain.type = this.type //与被编辑的对象的type不一样，统一以当前的type为准

        // The image list is rebuilt from images minus the placeholder, so the stored order matches
        // the grid.
        pointInfo!!.pointInfoImage.clear()

        if (images.size > 0) {
            for (image in images) {
                if (!image.isAddImage) {
                    pointInfo!!.pointInfoImage.add(image)
                }
            }
        }
        return pointInfo!!
    }

    /**
     * 设置顶端状态信息
     */
    fun setStatus() {

        // Label mapping: a local point not uploaded shows grey, an uploaded point with __status
        // "update" shows orange, and any other uploaded point shows blue; a remote point is orange
        // when "update" and blue otherwise.
        if (pointInfo == null) return

        if (isLocal) {
            if (headerLabel == null) return
            if (pointInfo!!.pointInfoMain.isUpload) {
                if (pointInfo!!.pointInfoMain.__status != null && pointInfo!!.pointInfoMain.__status == "update") {
                    headerLabel.setTextColor(resources.getColor(R.color.orange, null))
                    headerLabel.text = "已修改"
                } else {
                    headerLabel.setTextColor(Color.BLUE)
                    headerLabel.text = "已上传"
                }
            } else {
                headerLabel.setTextColor(Color.DKGRAY)
                headerLabel.text = "未上传"
            }
        } else {
            //且状态为已上传
            if (pointInfo != null && pointInfo!!.pointInfoMain.__status == "update") {
                headerLabel.setTextColor(resources.getColor(R.color.orange, null))
                headerLabel.text = "已修改"
            } else {
                headerLabel.setTextColor(Color.BLUE)
                headerLabel.text = "已上传"
            }
        }
    }

    /**
     * Guard used by onPause, so a pause during setData does not save a half-filled form.
     */
    fun save() {
        if (!isInit) saveData()
    }

    /**
     * 设置修改后的图片备注
     */
    fun setModifyPointInfoImage(intent: Intent) {
        // Every image with a matching id gets the new note, and an unknown id changes nothing. An
        // uploaded image is marked "update", as an uploaded point is, so the next upload sends it.
        var id = intent.getStringExtra("id")
        // A null id or note extra passes through as null; a null id matches only images whose id
        // is also null.
        var rmk = intent.getStringExtra("rmk")
        for (image in images) {
            if (image.id == id) {
                if (image.isUpload) image.__status = "update"
                image.rmk = rmk
            }
        }
    }

    /**
     * 照片删除
     */
    fun setDelPointInfoImage(intent: Intent) {
        // Acts on the first image with the given id only. A local point deletes it through the
        // manager at once and reloads from storage. A remote point keeps server images in
        // delImages for the next upload and drops images not yet uploaded outright.
        var id = intent.getStringExtra("id")
        for (image in images) {
            if (image.id == id) {
                if (isLocal) { //直接删除
                    pointInfoManager.setDelPointInfoImage(this.id!!, isLocal, type, image)
                    reload()
                } else { //网络数据延后删除
                    if (image.isUpload)  //服务器端数据则记录删除信息
                    {
                        image.__status = "delete"
                        delImages.add(image)
                    }
                    // Removing while iterating is only possible because the loop breaks straight
                    // after; continuing the loop would throw ConcurrentModificationException.
                    images.remove(image) //删除内存，但实际上并没有删除数据库记录
                    pointImageViewAdapter.notifyDataSetChanged()
                }
                break
            }
        }
    }

    //----------------------------------------------------------------------
    fun share() {
        // A point not yet uploaded is uploaded first, and sharing starts only if that upload
        // reports success.
        if (pointInfo!!.pointInfoMain.isUpload) {
            toShare()
        } else {
            upload(fun(ok: Boolean) {
                if (ok)
                    toShare()
                else
                    ToastUtils.showShort("数据上传失败,无法分享");
            })

        }
    }

    fun toShare(){
        // Does nothing when the id or the name is empty.
        if(!Utils.isEmpty(id) && !Utils.isEmpty(pointInfo!!.pointInfoMain.name)){
            var id = this.id!!
            var name = pointInfo!!.pointInfoMain.name!!
            val intent = Intent(this, ShareToMobilePhoneActivity::class.java)
            intent.putExtra("type", ShareType.POINT.type)
            // The share payload is a JSON array holding one map with the keys type, pointID and
            // name.
            var mapInfos = arrayListOf<GMap<String, Any>>(GMap<String, Any>().add("type", type.type).add("pointID", id).add("name", name))
            intent.putExtra("shareMap", JsonUtil.gson.toJson(mapInfos))
            startActivity(intent)
        }
    }
    /**
     * 删除
     */
    fun del() {

        var txt: String
        // The prompt differs for a local draft and for uploaded data; delPointInfo runs only after
        // the user confirms.
        txt = if (isLocal) "是否删除手机上的临时数据？" else "数据已上传，是否删除已上传的数据？"
        XPopup.Builder(this)
            .asConfirm("提示", txt) {
                delPointInfo()

            }.show()
    }

    /**
     * 删除数据
     */
    private fun delPointInfo() {
        // On success the map graphic is removed, isClosed stops onPause from saving the deleted
        // point again, point lists are told to refresh, and the screen closes. On failure only the
        // server message is shown.
        pointInfoManager.del(pointInfo!!, type, fun(resultVO: ResultVO) {
            if (resultVO.code == ResultCode.SUCCESS) {
                delAfter(pointInfo!!, type)

                isClosed = true //主要是阻止保存
                LocalBroadcastManager.getInstance(this@BasePointActivity)
                    .sendBroadcast(Intent("points_list_changed"))//数据修改消息广播
                finish()
            } else {
                Msg.show(this, resultVO.msg)
            }
        }
        )

    }

    /**
     * 删除数据后，同时需要动态刷新地图上的点
     */
    private fun delAfter(pointInfo: PointInfo, type: PointType) {
        // 从地图上删除
        var mainActivity = GApplication.mainActivity!!
        var homeFragment = mainActivity.homeFragment!!
        // Needs the main activity and its home fragment to exist; it removes the graphic whose id
        // matches this point.
        homeFragment.delGraphic(pointInfo.pointInfoMain.id)//地图上删除
    }

    /**
     * 在地图中查看
     */
    private fun showLocation() {
        // Needs both coordinates; if either is missing, only a message is shown.
        if (Utils.isEmpty(pointInfo!!.pointInfoMain.latitude) || Utils.isEmpty(pointInfo!!.pointInfoMain.longitude)) {
            Msg.show(this, "无位置信息")
        } else {
            var intent = Intent(this, ShowPointInMapActivity::class.java)
            intent.putExtra(LATITUDE, pointInfo!!.pointInfoMain.latitude)
            intent.putExtra(LONGITUDE, pointInfo!!.pointInfoMain.longitude)
            startActivity(intent)
        }
    }

    /**
     * 本地数据保存
     * 并广播信息
     */
    private fun saveData() {
        // Saves the current form every time, but only a local point sends the list-refresh
        // broadcast.
        pointInfoManager.save(getData())
        if (isLocal)
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("points_list_changed"))//数据修改消息广播
    }

    /**
     * 数据上传
     */
    private fun upload(callBack: ((ok: Boolean) -> Unit)?) {
        // Saves locally first. The payload is a new PointInfo that shares the same main record but
        // has its own image list, so adding delImages does not put deleted images back into
        // pointInfo.
        saveData()

        //将已经删除图片的记录一并上传
        val pi = PointInfo()
        pi.pointInfoMain = pointInfo!!.pointInfoMain
        if (pointInfo!!.pointInfoImage.size > 0) {
            pi.pointInfoImage.addAll(pointInfo!!.pointInfoImage)
        }

        //加入已经删除的照片信息
        if (delImages.size > 0) pi.pointInfoImage.addAll(delImages)

        // Subclass veto: if uploadCheck returns false the upload stops before the spinner, and no
        // callback is made.
        if (uploadCheck(pi) == false) return


        loadingPopupView.show()
        pointInfoManager.upload(
            this,
            pi,
            type,
            fun(resultVO: ResultVO) {
                loadingPopupView.dismiss()
                if (resultVO.isSuccess) {
                    //上传成功后，更新地图上的点
                    if (type != PointType.FISHING_POINT_INFO) {
                        var mainActivity = GApplication.mainActivity!!
                        var homeFragment = mainActivity.homeFragment!!
                        homeFragment.reloadPoint()
                    }
                    // With a callback, such as from share, the callback receives true and the
                    // screen stays open. With no callback, as from the done menu item, the screen
                    // is marked closed, lists are told to refresh, and it finishes.
                    if (callBack != null) callBack(true)
                    else if (callBack != null) callBack(false)
                    else {//说明是直接上传数据的
                        isClosed = true
                        //上传成功后，关闭并发送数据修改广播
                        LocalBroadcastManager.getInstance(this@BasePointActivity)
                            .sendBroadcast(Intent("points_list_changed"))//数据修改消息广播
                        finish()
                    }
                } else {
                    // On failure only the message is shown; the callback is not invoked.
                    Msg.show(this, resultVO.msg)
                }
            }
        )

    }

    /**
     *菜单处理
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Also captures the done item, which reload may disable later.
        menuInflater.inflate(R.menu.menu_point, menu)

        //对象关联
        saveBarButton = menu.findItem(R.id.menu_point_done)
        return true
    }


    /**
     * The up arrow finishes the screen. Every other item runs its action and then returns the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        //当点击应用导航栏图标时，结束当前Activity并返回上一页
        if (item.itemId == android.R.id.home) {
            finish()
            return true;
        } else if (item.itemId == R.id.menu_point_done) {
            upload(null /*callBack*/)
        } else if (item.itemId == R.id.menu_point_del) {
            del()
        } else if (item.itemId == R.id.menu_point_share) {
            share()
        } else if (item.itemId == R.id.menu_point_show_location) {
            showLocation()
        }

        return super.onOptionsItemSelected(item)

    }

    /**
     * 当在图片中采集到信息信息后，需要尽快保存
     * 并且如果传入数据在为空的情况下，需要运用图片中的位置信息来完善位置信息
     */
    private fun completeImage() {
        // Saves straight after photos arrive. A point missing either coordinate takes them from
        // the first image that has both; for example, with images A (no position) and B (lat 30.1,
        // lon 120.2), the point gets B's values. Because getData returns pointInfo itself,
        // getLocationName sees the new coordinates.
        var pi = getData()
        if (Utils.isEmpty(pi.pointInfoMain.latitude) || Utils.isEmpty(pi.pointInfoMain.longitude)) {
            for (image in images) {
                if (!Utils.isEmpty(image.longitude) && !Utils.isEmpty(image.latitude)) {
                    pi.pointInfoMain.latitude = image.latitude
                    pi.pointInfoMain.longitude = image.longitude
                    break
                }
            }
        }
        getLocationName()
        pointInfoManager.save(pi)
        reload()
        //数据修改消息广播
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("points_list_changed"))
        setStatus()
    }

    /**
     *获得的经纬度名称
     */
    public fun getLocationName() {
        // Throws if pointInfo is null. It looks up an address only when both coordinates exist and
        // the name is empty or still the default unnamed text, and at most once; the result is
        // written only into the name field, not saved.
        var pi = pointInfo!!
        if (Utils.isEmpty(pi.pointInfoMain.longitude)) return
        if (Utils.isEmpty(pi.pointInfoMain.latitude)) return
        val name = nameEditText.text.toString()
        if (Utils.isEmpty(name) || name == "未命名") {
            if (isGetLocalName) return
            isGetLocalName = true
            val ud = GMap<String, String>()
                .add("longitude", pi.pointInfoMain.longitude!!)
                .add("latitude", pi.pointInfoMain.latitude!!)
            val udParm = SR.getUDParm(null, ud)
            SR().setActivity(this).getApi(
                ApiClient.instance.service.geo(udParm)
            ) { vo ->
                if (vo.isSuccess) {
                    //address
                    if (vo.data != null && vo.data!!.size > 0) {
                        // Only the first result's addressName is used; a missing key leaves the
                        // name unchanged.
                        val map = vo.data!![0] as Map<*, *>
                        if (map["addressName"] != null) {
                            var addressName = map["addressName"] as String
                            nameEditText.setText(
                                Editable.Factory.getInstance().newEditable(
                                    addressName
                                )
                            )
                        }
                    }
                } else {
                    ToastUtils.showLong(vo.msg)
                }
            }

        }
    }

    /**
     * 对images进行赋值，并更新UI视图，注意，其中包含了添加图片的item
     */
    public fun setImagesView(imgs: List<PointInfoImage>) {

        // Replaces the grid contents. The add-image placeholder is appended last, and only when
        // the main record grants modify rights.
        images.clear()
        images.addAll(imgs)


        //添加添加照片的按钮
        if (pointInfo!!.pointInfoMain.isModifyAuth()) {
            var image = PointInfoImage()
            image.isAddImage = true
            images.add(image)
        }
        pointImageViewAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Opens the camera or the album once, on the first resume; the camera wins if both flags
        // are set. Clearing the flag stops a return from the picker from reopening it.
        if (openCamara) {
            getImageFromCamera()
            openCamara = false
        } else if (openAlbum) {
            getImageFromAlbum()
            openAlbum = false
        }

    }

    override fun onPause() {
        super.onPause()

        // Autosave on every pause, such as leaving for PointImageActivity or the picker, unless
        // delete or upload has closed the screen.
        if (!isClosed)
            save()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static handoff list so it does not outlive this screen.
        pointImages = null
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        Log.i(TAG, "销毁，")
    }


    //region 图片-----------------------------------------------
    var openCamara = false
    var openAlbum = false
    var onlyCamera = false //只能使用相机
    /**
     * When true, camera photos copy the main activity's current weather readings; nothing in this
     * class sets it to true.
     */
    var saveImageWeather: Boolean = false

    /**
     * 添加图片
     * 只有在等待用户输入时，会被触发
     */
    fun addImages() {
        // An empty name becomes the default unnamed text first; getLocationName still treats that
        // text as unnamed, so a later address lookup can replace it.
        if (Utils.isEmpty(nameEditText.text.toString())) //触发保存操作，重设名称
        {
            nameEditText.setText(
                Editable.Factory.getInstance().newEditable(
                    "未命名"
                )
            )
        }

        // With onlyCamera set, the source choice is skipped and the camera opens directly.
        if (onlyCamera == false) {
            XPopup.Builder(this).asBottomList("请选择图片来源", arrayOf("拍照", "相册")
            ) { position, text ->
                when (position) {
                    0 -> {
                        getImageFromCamera()
                    }
                    1 -> {
                        getImageFromAlbum()
                    }
                }
            }.show()
        } else {
            getImageFromCamera()
        }

    }

    /**
     * The camera captures one compressed image, and a non-null first result goes to doneTakePhoto.
     */
    fun getImageFromCamera() {
        permission.getCamera(fun(resultVO: ResultVO) {
            if (resultVO.isSuccess) {
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .maxSelectNum(1)
                    .isCompress(true)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>?) {
                            if (result != null && result.size > 0 && result[0] != null)
                                doneTakePhoto(result[0])
                        }

                        override fun onCancel() {}
                    })
            } else
                Msg.show(this, "未获得相册权限");
        })

    }

    fun doneTakePhoto(localMedia: LocalMedia) {
        // The prompt's "continue" button reopens the camera and "done" only closes the dialog; the
        // photo just taken is added either way, because the code below runs without waiting.
        XPopup.Builder(this@BasePointActivity)
            .asConfirm("提示", "是否继续添加", "继续", "完成", {

            }, {
                getImageFromCamera()
            }, false)
            .show()


        var image = localMedia.getPointImage(this, isLocal)
        if (image != null) {
            // The device location comes from the home map's location display and is converted to
            // WGS84, with x stored as longitude and y as latitude.
            var point = getLocation()
            if (point != null) {
                image.longitude = point.x.toString()
                image.latitude = point.y.toString()
            }
            if (saveImageWeather) {
                var mainActivity = GApplication.mainActivity!!
                image.weahter = mainActivity.weather
                image.temperature = mainActivity.temperature
                image.pressure = mainActivity.pressure
                image.windpower = mainActivity.windPower
                image.winddirection = mainActivity.windDirection
            }
            // Camera photos are appended at the end, while album photos are inserted at the front.
            images.add(image)

        }
        completeImage()
    }

    fun getImageFromAlbum() {
        // The album allows up to 10 compressed images; an empty result never reaches doneGetImage.
        ExActivityStorePermission(this).getStore(fun(resultVO: ResultVO) {
            if (resultVO.isSuccess) {
                Log.i(TAG, "获得权限")
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    .isCompress(true)
                    .maxSelectNum(10)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(result: List<LocalMedia>) {
                            if (result.isNotEmpty()) {
                                doneGetImage(result)
                            }
                        }

                        override fun onCancel() {}
                    })
            } else
                Msg.show(this, "未获得相册权限");
        })
    }

    /**
     * Each pick is inserted at index 0, so picks P1, P2, P3 end up ordered P3, P2, P1 ahead of the
     * existing photos. Images the helper cannot build are skipped.
     */
    fun doneGetImage(result: List<LocalMedia>) {
        if (result.isEmpty()) return
        for (localMedia in result) {
            var image = localMedia.getPointImage(this, isLocal)
            if (image != null)
                images.add(0, image)
        }
        completeImage()
    }

    /**
     * 获得当前的gps位置信息
     */
    fun getLocation(): Point? {
        // Returns null when the main activity, its home fragment or the map view is absent;
        // otherwise it returns the last displayed location.
        if (GApplication.mainActivity?.homeFragment?.mapView != null) {
            var mainActivity = GApplication.mainActivity!!
            var homeFragment = mainActivity.homeFragment!!
            var mapView = homeFragment.mapView
            val location = mapView.locationDisplay.location
            var point = location.position
            point = MapUtils.getWG84Point(point)
            return point
        } else
            return null
    }
    //endregion

    abstract fun uploadCheck(pointInfo: PointInfo): Boolean
}
