/*
 * Keeps fishing-point records (PointInfo) both in a local list and on the server, and moves them
 * from one to the other. The local list is a list of JSON strings stored through SpHelper under
 * G_POINT_INFO_LIST_KEY. Every local read parses it with the shared gson, and every local write
 * serializes the whole list and puts it back. Server calls go through SR bound to the activity,
 * and their map-shaped rows become PointInfo through a gson round trip. upload sends multipart
 * data. For a local record it then runs updateLocalData, which saves the record, and then del,
 * which removes the stored entry and its image files.
 */
package com.alrilin.fishing_map_kotlin.manager

import android.util.Log
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ToastUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.dom.PointInfo
import com.alrilin.fishing_map_kotlin.dom.PointInfoImage
import com.alrilin.fishing_map_kotlin.dom.PointInfoMain
import com.alrilin.fishing_map_kotlin.dom.PointType
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.Page
import com.alrilin.fishing_map_kotlin.utils.ResultCode
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.obriro.x.util.ResultVO
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * activity is handed to every SR().setActivity call, so each network request made here runs
 * against it.
 */
class PointInfoManager(var activity : RxAppCompatActivity) {

    /**
     * 列表 注意添加的时候也加到第一个 详细参照 mPointInfoListOld
     */
    fun getList(done: (List<PointInfo>) -> Unit) {
        // With nothing stored, SpHelper returns the empty ArrayList given as the default, and done
        // receives an empty list.
        val mPointInfoListOldJsons = SpHelper.get<MutableList<String>>(G_POINT_INFO_LIST_KEY, ArrayList())
        Log.i(TAG, "列表有数据：" + mPointInfoListOldJsons.size)
        val mPointInfoListOld = ArrayList<PointInfo>()
        for (s in mPointInfoListOldJsons) {
            val mPointInfo = gson.fromJson(s, PointInfo::class.java)
            // Inserting each parsed record at index 0 reverses the stored order. save appends new
            // records at the end, so the newest comes first: stored [A, B, C] is returned as [C,
            // B, A].
            mPointInfoListOld.add(0,mPointInfo)
        }
        done(mPointInfoListOld)
    }


    /**
     * 根据Id 判断是本地还是网络 查找信息
     */
    fun getInfoByID (id : String, isLocal: Boolean, type: PointType, done: (mPointInfo: PointInfo?) -> Unit){
        // isLocal picks the source: the stored list, or the pointGet API for the given type.
        if(isLocal){
            //本地取数据
            val mPointInfoListOldJsons = SpHelper.get<MutableList<String>>(G_POINT_INFO_LIST_KEY, ArrayList())
            // An empty stored list answers null at once, without parsing anything.
            if(mPointInfoListOldJsons.size == 0){
                done (null)
            }else {
                for (s in mPointInfoListOldJsons) {
                    val tmp = gson.fromJson(s, PointInfo::class.java)
                    // The first stored record whose main id matches wins, and return stops any
                    // later duplicate from calling done a second time.
                    if (tmp.pointInfoMain.id == id) {
                        done(tmp)
                        return
                    }
                }
                //本地列表找不到
                done(null)
                return
            }
        }else{
            // The request parameters carry only the id, and the point type goes into the API path
            // argument.
            val md = SR.getUDParm(null, GMap<String, Any>().add("id",id))
            SR().setActivity(activity).getApi(ApiClient.instance.service.pointGet(md,type.type)){ result ->
                if(result.isSuccess && result.data != null && result.data!!.size > 0 ){
                    val mData = (result.data!![0] as Map<String,Any>).toMutableMap()
                    // isUpload is written into the map before parsing, so the PointInfoMain built
                    // from it comes out flagged as already uploaded.
                    mData["isUpload"] = true
                    val tmp = handleResultVOToPointInfo(mData)
                    done(tmp)
                }else{
                    // The server message is shown as a toast, and done still runs with null so the
                    // caller is never left waiting.
                    ToastUtils.showShort( result.msg )
                    done(null)
                }
            }
        }
    }

    /**
     * 处理网络数据解析成 PointInfo
     */
    fun handleResultVOToPointInfo(dict : Map<String, Any>) : PointInfo{
        val mPointInfo = PointInfo()
        // Each file row is turned into a PointInfoImage by serializing it to JSON and parsing it
        // back. Each one is marked uploaded because it came from the server.
        if(dict["files"] != null){
            val files = dict["files"] as List<Map<String,Any>>
            val fileList = ArrayList<PointInfoImage>()
            for(s in files){
                val file = gson.fromJson(gson.toJson(s),PointInfoImage::class.java)
                file.isUpload = true
                fileList.add(file)
            }
            mPointInfo.pointInfoImage = fileList
        }
        var mMutMap = dict.toMutableMap()
        // files is taken out of the copy so the image rows are not mapped onto PointInfoMain as
        // well.
        mMutMap.remove("files")
        val temp = gson.fromJson(gson.toJson(mMutMap),PointInfoMain::class.java)
        // The cast requires a String under "type", and a missing or non-string value throws here.
        var s = mMutMap["type"] as String //字符转为枚举就好了
        temp.type = PointType.fromStr(s)
        // isLocal false marks a server record, which is the flag save, del and upload branch on.
        temp.isLocal = false
        mPointInfo.pointInfoMain = temp
        return mPointInfo
    }


    /**
     * 保存 既是新增也是更新 上传后更新也走这个
     */
    fun save(info : PointInfo,isUploadAfter : Boolean = false){
        //获取数据
        if(info.pointInfoMain.isLocal){
            //如果本地存在，且没上传，走这个
            val addrStr = info.pointInfoMain.name
            val addrImgAry = info.pointInfoImage
            // A local record with an empty name and no images is not stored at all.
            if (Utils.isEmpty(addrStr) && (addrImgAry == null || addrImgAry.size <= 0)) {
                return
            } else {
                //需要更新或插入记录
                val mPointInfoListOldJsons = SpHelper.get<MutableList<String>>(G_POINT_INFO_LIST_KEY, ArrayList())
                // The loop looks for a stored record with the same main id. pos tracks its index
                // so the JSON can be replaced in place.
                var isUpdataState = false
                var pos = -1
                //循环判断是否需要更新
                for (json in mPointInfoListOldJsons) {
                    pos++
                    val tmp = gson.fromJson(json, PointInfo::class.java)
                    if(tmp.pointInfoMain.id == info.pointInfoMain.id) {
                        // A user edit of a record that is already uploaded is flagged "update". A
                        // save coming from updateLocalData (isUploadAfter) leaves the status it
                        // was given.
                        if(info.pointInfoMain.isUpload && !isUploadAfter){
                            info.pointInfoMain.__status = "update" //对于已上传的无论是几个字段更新 都置为update
                        }
                        // Images marked "delete" in the stored copy are appended to info, so
                        // pending server-side deletions survive an edit whose image list no longer
                        // holds them.
                        if (!isUploadAfter){
                            //从原数据中取出删除的
                            tmp.pointInfoImage?.forEach {
                                if(it.__status == "delete"){
                                    info.pointInfoImage.add(it)
                                }
                            }
                        }
                        // The updated record replaces the old JSON at the same index, so its
                        // position in the list does not change.
                        val s = gson.toJson(info) //原数据是json转成类存下的，需要重转
                        mPointInfoListOldJsons[pos] = s
                        isUpdataState = true
                        break
                    }
                }
                // When no id matched, the record is appended at the end, which getList shows as
                // the first entry.
                if(!isUpdataState) {
                    //没有更新重新添加进去
                    val s = gson.toJson(info) //原数据是json转成类存下的，需要重转
                    mPointInfoListOldJsons.add(s)
                }

                // The whole list is written back in one put. For a record that is not local, save
                // only sets __status to "update" in memory and stores nothing.
                SpHelper.put(G_POINT_INFO_LIST_KEY,mPointInfoListOldJsons)
            }
        }else{
            //后台代表已上传
            info.pointInfoMain.__status = "update"
        }
    }

    /**
     * 删除本地
     */
    fun del(info: PointInfo,type: PointType,done: (result : ResultVO )-> Unit){
        //获取数据
        if (info.pointInfoMain.isLocal){
            // Deleting a local record takes its image files away first, then its stored entry.
            val mPointInfoListOldJsons = SpHelper.get<MutableList<String>>(G_POINT_INFO_LIST_KEY, ArrayList())
            var isDeleteState = false
            var pos = -1
            //删图片先
            delPointInfoImageFile(  info.pointInfoImage  )
            //循环判断是否需要删除该
            for (json in mPointInfoListOldJsons) {
                pos++
                var tmp = gson.fromJson(json, PointInfo::class.java)
                if(tmp.pointInfoMain.id == info.pointInfoMain.id) {
                    // break follows removeAt directly, so the list is not iterated again after it
                    // has changed.
                    mPointInfoListOldJsons.removeAt(pos)
                    isDeleteState = true
                    break
                }
            }

            // The list is written back only when an entry was actually removed.
            if(isDeleteState){
                //已删除提交下
                SpHelper.put(G_POINT_INFO_LIST_KEY,mPointInfoListOldJsons)
            }
            // Success is reported even when no stored entry matched the id.
            done(ResultVO.success("删除成功"))
        }else {
            //服务器删除走这个
            val md = SR.getUDParm(null, GMap<String, Any>().add("id",info.pointInfoMain.id!!))
            // The server's ResultVO is handed to done unchanged.
            SR().setActivity(activity).getApi(ApiClient.instance.service.pointDelete(md,type.type) ){ result ->
                done(result)
            }
        }
    }

    /**
     * 处理删除某张图片
     */
    fun setDelPointInfoImage(pointID: String, isLocal: Boolean,type: PointType, image : PointInfoImage){
        // The current record is loaded first, from the stored list or the server, so the image
        // list that gets edited is the latest one.
        getInfoByID(pointID, isLocal,type) { info ->
            if(info != null) {
                //本地的，直接删除
                if(isLocal) {
                    // For a local record, the image and thumbnail files are deleted straight away,
                    // whether or not the image was uploaded.
                    delPointInfoImageFile(  mutableListOf(image)   )
                }
                //并修改列表
                var pos = -1
                //要写个判断，是否原始状态，如果是，那么设置删除标记 delete，如果是新加或更新，那么直接删除
                for (item in info.pointInfoImage) {
                    pos++
                    if(item.id == image.id){
                        //判断是否已上传，如果已上传那就设置 删除标记为delete 并把 fileName 清空
                        if(info.pointInfoImage[pos].isUpload){
                            Log.d(TAG,  "设置成删除" )
                            info.pointInfoImage[pos].__status = "delete"
                            info.pointInfoImage[pos].fileName = null
                        }else{
                            Log.d(TAG,  "删除" )
                            info.pointInfoImage.removeAt(pos)
                        }
                        break
                    }
                }
                // For a local record, this stores the changed list. For a server record, save only
                // marks it "update" in memory.
                save(info)
            }
        }
    }
    /**
     * Each image has two paths, image and thumbName, and both are deleted. A failure is only
     * logged and does not stop the loop.
     */
    internal fun delPointInfoImageFile(list : MutableList<PointInfoImage>){
        //循环本地文件，删除图片吧
        list.forEach {
            //真实文件
            if (!FileUtils.delete(it.image)){
                Log.e (TAG, "删除本地图片失败" )
            }
            //缩略文件
            if (!FileUtils.delete(it.thumbName)){
                Log.e(TAG, "删除本地缩略图图片失败")
            }
        }
    }

    /**
        * 上传 info
        * 这里处理：
        * 如果该info来自网络，则直接传，不需要考虑其他
        * 如果来自本地，需要考虑图片，传Multipart方式，并考虑删除图片
        * 上传完成后重新更新本地数据
     */
    fun upload(activity : RxAppCompatActivity,pointInfo : PointInfo,type: PointType,completed: (ResultVO) -> Unit) {

        //几个字段非空判断
        if(Utils.isEmpty(pointInfo.pointInfoMain.latitude) || Utils.isEmpty(pointInfo.pointInfoMain.longitude)){
            // Both latitude and longitude must be present. Without them the error goes to
            // completed and no request is sent.
            completed(ResultVO.error("当前表单无位置信息，可添加任意一张含有位置信息的照片或打开定位后拍摄一张照片，再试"))
            return
        }

        // The main record is turned into a mutable map by a gson round trip, so its keys are the
        // serialized field names.
        val mReqData = gson.fromJson(gson.toJson(pointInfo.pointInfoMain), mutableMapOf<String, Any>()::class.java) as MutableMap<String, Any?>

        val files = ArrayList<MultipartBody.Part>()
        // A local record is sent as a new record ("add"), with every image entry in the JSON and
        // only the image files not yet uploaded attached as parts.
        if(pointInfo.pointInfoMain.isLocal) {
            //状态，增加标识
            mReqData["__status"] = "add"
            //走这个就是本地数据，要考虑有可能有多张图片哈
            val images = pointInfo.pointInfoImage
            if(images.size > 0){
                // The "files" key is set only when the record has images.
                mReqData["files"] = images
            }
            //请求参数
            var mUReqData = GMap<String, Any>().add("boData",mReqData)

            // The "data" part holds the JSON {"boData": record}, and it goes first among the
            // parts.
            files.add(MultipartBody.Part.createFormData("data", gson.toJson(mUReqData)))
            images.forEach {
                //已上传或无文件名，就跳过,无须上传图片
                if(it.isUpload || Utils.isEmpty(it.fileName)){
                    return@forEach
                }
                //如果文件不存在，就跳过
                if(!File(G.G_PATH_IMAGE + it.fileName!!).exists()){
                    return@forEach
                }

                val file = File(G.G_PATH_IMAGE + it.fileName!!)
                if(!file.exists()){
                    return@forEach
                }
                // Each part uses the image's fileName as both its name and its filename, the same
                // value its entry in the JSON carries.
                files.add(
                    MultipartBody.Part.createFormData(
                        it.fileName!!,
                        it.fileName!!,
                        file.asRequestBody("image/jpg".toMediaTypeOrNull())
                    )
                )
            }
            //走网络提交
            SR().setActivity(activity).getApi(ApiClient.instance.service.pointSave(files,type.type)){ result ->
                //处理后续，包括状态更新与详细地址填充
                if(result.isSuccess || result.code == ResultCode.DATA_EXISTS) {
                    //处理已存在情况，打个补丁，手动添加成功状态号
                    if (result.code == ResultCode.DATA_EXISTS){
                        // DATA_EXISTS is rewritten to SUCCESS, so both the local cleanup and the
                        // caller treat an already-existing record as uploaded.
                        result.code = ResultCode.SUCCESS
                    }
                    // updateLocalData marks the record uploaded, copies address fields from the
                    // response and saves it. del then removes the stored entry and its image
                    // files.
                    updateLocalData(
                        pointInfo,
                        result
                    ) //处理后台返回数据，处理完后业务数据需要执行本地store Save
                    //上传成功后移除本地记录
                    del(pointInfo, type) {}
                }
                // completed runs for every response, after any local cleanup.
                completed(result)
            }
        }else{
            //如果是来自网络，处理图片，过滤掉不需要的字段即可
            //处理图片，将要移除或删除的图片处理
            if(pointInfo.pointInfoImage.size > 0){
                // For a server record, only images with a non-empty __status are sent, and
                // unchanged ones are left out of "files".
                val filteredImage = ArrayList<PointInfoImage>()
                pointInfo.pointInfoImage.forEach {
                    //状态判断
                    if(it.__status != null && it.__status != "") {
                        // The copy is edited, so the caller's images keep their binaryFile and
                        // fileName.
                        val newObj = it.copy()
                        // Bytes held in memory are sent as a part named by a random UUID plus
                        // ".jpeg". fileName is set to the same name, so the JSON entry points at
                        // that part.
                        if (newObj.binaryFile != null && newObj.binaryFile!!.isNotEmpty()) {
                            val imageBytes = newObj.binaryFile!!
                            val partName = UUID.randomUUID().toString() + ".jpeg"
                            //注册文件名
                            newObj.fileName = partName;
                            files.add(
                                MultipartBody.Part.createFormData(
                                    partName,
                                    partName,
                                    imageBytes.toRequestBody("image/jpg".toMediaTypeOrNull())
                                )
                            )
                        }
                        //过滤
                        newObj.binaryFile = null
                        // Clearing the binary fields keeps the raw bytes out of the JSON "data"
                        // part.
                        newObj.binaryThumbFile = null
                        filteredImage.add(newObj )
                    }
                }
                // When the record has no images, "files" is not set here.
                mReqData["files"] = filteredImage
            }
            //去除一下地址信息 county city province detailAddr
            mReqData.remove("county")
            // Address fields are not sent for a server record. Locally they are filled from the
            // response in updateLocalData.
            mReqData.remove("detailAddr")
            mReqData.remove("city")
            mReqData.remove("province")
            //请求参数
            var mUReqData = GMap<String, Any>().add("boData",mReqData)
            // Here the "data" part goes after the image parts.
            files.add(MultipartBody.Part.createFormData("data", gson.toJson(mUReqData)))
            //走网络提交
            SR().setActivity(activity).getApi(ApiClient.instance.service.pointSave(files,type.type)){ result ->
                completed(result)
            }

        }
    }

    /**
     *  更新本地
     */
    private fun updateLocalData(info : PointInfo, vo : ResultVO){
        // The record is marked uploaded with an empty status before the address fields are filled
        // in.
        info.pointInfoMain.isUpload = true
        info.pointInfoMain.__status = ""

        // Images flagged "delete" are dropped, and the rest are marked uploaded with an empty
        // status.
        var filterUpdateImage = ArrayList<PointInfoImage>()
        info.pointInfoImage.forEach {
            //过滤掉 删除标记的
            if(it.__status == "delete"){
                return@forEach
            }
            it.isUpload = true
            it.__status = ""
            filterUpdateImage.add(it)
        }
        info.pointInfoImage = filterUpdateImage

        // Without response data, the cleaned record is saved as is. isUploadAfter true stops save
        // from setting "update" or bringing back deleted images.
        if(vo.data == null || vo.data!!.size == 0){
            //直接返回吧没有数据，保存业务
            save(info,true)
            return
        }
        // The first data row is taken as the saved record returned by the server.
        val boData = vo.data!![0] as Map<String,Any>

        if(boData["files"] != null){
            // Response images are matched to local ones by id, and only the four address fields
            // are copied across.
            var files = boData["files"] as List<Map<String,Any>>
            files.forEach {
              var newObj = gson.fromJson(gson.toJson(it),PointInfoImage::class.java)
              for (localFilter in filterUpdateImage) {
                  if(localFilter.id == newObj.id){
                      //补详细地址等字段
                      localFilter.province = newObj.province
                      localFilter.city = newObj.city
                      localFilter.county = newObj.county
                      localFilter.detailAddr = newObj.detailAddr
                      break
                  }
              }
            }
        }
        // Only the address fields of the main record are taken from the response, and every other
        // local field stays as it was.
        var newObj = gson.fromJson(gson.toJson(boData),PointInfoMain::class.java)
        info.pointInfoMain.province = newObj.province
        info.pointInfoMain.city = newObj.city
        info.pointInfoMain.county = newObj.county
        info.pointInfoMain.detailAddr = newObj.detailAddr
        save(info,true)
    }

    /**
     * 获取列表
     */
    fun getCurrentUserPointInfo(page : Page?,type: PointType,done: (List<PointInfo>) -> Unit){
        // The page is included only when given, and every request asks for "pageList" ordered by
        // crDate descending.
        val map =  if(page != null){
            GMap<String, Any>().add("act", "pageList").add("page",page)
        }else {
            GMap<String, Any>().add("act", "pageList")
        }

        val md = SR.getUDParm(map,GMap<String, Any>().add("order","crDate desc"))
        SR().setActivity(activity).getApi(ApiClient.instance.service.pointPageList(md,type.type)){ result ->
            if(result.isSuccess){
                //补充分页，这样每次回调页码信息就能跟着更新
                val pointInfos = ArrayList<PointInfo>()
                if(result.data != null && result.data!!.size > 0){
                    // Each row becomes a PointInfo. The main record and each file row are parsed
                    // by a gson round trip.
                    val rows = result.data as List<Map<String,Any>>?
                    for(row in rows!!){
                        val newObj = PointInfo()
                        //先解析点位信息
                        newObj.pointInfoMain = gson.fromJson(gson.toJson(row),PointInfoMain::class.java)
                        // Records from this list are marked as server records. Unlike
                        // handleResultVOToPointInfo, their images are not marked uploaded.
                        newObj.pointInfoMain.isLocal = false

                        //解析图片信息
                        var imgList = ArrayList<PointInfoImage>()
                        if(row["files"] != null){
                            var fileRows = row["files"] as List<Map<String,Any>>?
                            for( fileRow in fileRows!!){
                                var imageObj =  gson.fromJson(gson.toJson(fileRow),PointInfoImage::class.java)
                                imgList.add(imageObj)
                            }
                            // A row without "files" keeps the image list PointInfo starts with.
                            newObj.pointInfoImage = imgList
                        }
                        pointInfos.add(newObj)
                    }
                }
                if(result.page != null){
                    // rowCount is written into the caller's own page object, 0 when the server
                    // gives none, so later calls see the updated total.
                    page?.rowCount = result.page!!.rowCount ?: 0
                }
                done(pointInfos)
            }else{
                // On failure, done gets an empty list before the message is shown.
                done (ArrayList<PointInfo>())
                ToastUtils.showLong( result.msg )
            }
        }
    }


    /**
     * 获取当前用户
     * 地图用的简单
     */
    fun getCurrentUserPointInfoForMap(type: PointType,done: (List<Map<String,Any>>) -> Unit){
        val map =   GMap<String, Any>().add("act", "getPointInfoForMap")

        val md = SR.getUDParm(map,GMap<String, Any>().add("order","crDate desc"))
        SR().setActivity(activity).getApi(ApiClient.instance.service.pointGetPointInfoForMap(md,type.type)){ result ->
            if(result.isSuccess){
                if(result.data != null){
                    // The raw rows are passed on without being turned into PointInfo.
                    done(result.data!! as List<Map<String,Any>>)
                }else{
                    // A success with null data still shows the message, and done gets an empty
                    // list.
                    ToastUtils.showLong(result.msg)
                    done (ArrayList<Map<String,Any>>())
                }
            }else{
                ToastUtils.showLong( result.msg )
                done (ArrayList<Map<String,Any>>())
            }
        }
    }

    /**
     * 通过地图点位，获取地点信息
     */
    fun getPointBylnglat(type: PointType,longitude : String , latitude : String,done: (PointInfoMain?) -> Unit){
        val map =   GMap<String, Any>().add("act", "getPointBylnglat")

        // Longitude and latitude are sent as given, as strings.
        var mReqData = GMap<String, Any>().add("longitude",longitude).add("latitude",latitude)

        val md = SR.getUDParm(map, mReqData)
        SR().setActivity(activity).getApi(ApiClient.instance.service.pointGetInfoListForGeo(md,type.type)){ result ->
            if(result.isSuccess){
                var data = result.data
                // Only the first matching row is used, parsed into a PointInfoMain.
                if(data != null && data.count() > 0){
                    var mPointInfoMainJson = gson.toJson(data[0])
                    var mPointInfoMain = gson.fromJson(mPointInfoMainJson,PointInfoMain::class.java)
                    done(mPointInfoMain)
                }else{
                    // null means the call succeeded but no point matched these coordinates.
                    done(null)
                }
            }else{
                ToastUtils.showLong( result.msg )
                done (null)
            }
        }
    }


    companion object{
        const val TAG = "PointInfoManager"
        /**
         * Every local read and write in this class uses this one key.
         */
        val G_POINT_INFO_LIST_KEY = "g_point_info_list_key"

        /**
         * One shared gson instance does all the parsing and serializing here.
         */
        val gson = JsonUtil.gson
    }
}
