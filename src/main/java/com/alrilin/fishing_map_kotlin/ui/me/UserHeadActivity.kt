/*
 * Shows the logged-in user's avatar and lets them replace it. load() builds the image URL from the
 * user id and uses the stored userHead path as Glide's cache signature. The save menu item leads
 * to a storage-permission check and then a gallery picker that crops and compresses one image.
 * updateLoadHeadImage() uploads that image as multipart. On success it writes the returned
 * fullPath into GApplication.user, saves the user as JSON, broadcasts USER_HEAD_CHANGED within the
 * app and calls load() again. The path must be updated before that reload so the new signature
 * takes effect.
 */
package com.alrilin.fishing_map_kotlin.ui.me

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.ExActivityStorePermission
import com.alrilin.fishing_map_kotlin.utils.GlideEngine
import com.alrilin.fishing_map_kotlin.utils.Msg
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.impl.LoadingPopupView
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class UserHeadActivity : RxAppCompatActivity() {

    companion object {
        private const val TAG = "UserHeadActivity"
    }

    lateinit var userHead: ImageView
    lateinit var loadingPopupView: LoadingPopupView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_head)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)

        userHead = findViewById(R.id.activity_user_head)
        loadingPopupView = XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .asLoading()

        load()
    }

    fun load() {
        // With no user set, nothing is loaded and the view keeps whatever the layout gives it.
        if (GApplication.user != null) {
            val user = GApplication.user!!
            // Both branches request the same URL. Without a signature, Glide keys its cache by URL
            // alone. With userHead as the key, a changed path gives a new cache entry, so the new
            // picture is fetched instead of the cached one.
            if (Utils.isEmpty(user.userHead)) {
                Glide.with(this)
                    .load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id)
                    .into(userHead)
            } else {
                Glide.with(this)
                    .load(G.G_SERVER_ADDRESS + "user/userSettings/get/" + user.id)
                    .signature(ObjectKey(user.userHead!!))
                    .into(userHead)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_changed_user_head, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }else if (item.itemId == R.id.menu_save) {
            changedHeadImage()
        }

        return super.onOptionsItemSelected(item)
    }

    fun changedHeadImage() {
        ExActivityStorePermission(this)
            .getStore { vo ->
                if (vo.isSuccess) {
                    Log.i(TAG, "获得权限")
                    // The picker asks for one image, compressed and cropped square at 512x512 with
                    // rotation off, returned as soon as it is chosen.
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .isCompress(true)                   // 压缩
                        .cropImageWideHigh(512, 512)
                        .withAspectRatio(1, 1)
                        .rotateEnabled(false)
                        .isDragFrame(true)
                        .selectionMode(PictureConfig.SINGLE) // 设置单选模式
                        .isSingleDirectReturn(true)         // 单选时直接返回
                        .isEnableCrop(true)
                        .forResult(object: OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: MutableList<LocalMedia>) {
                                // Only the first item is used. An empty list or a cancel leaves
                                // the avatar unchanged.
                                if (result.size > 0 && result[0] != null) {
                                    updateLoadHeadImage(result[0])
                                }
                            }

                            override fun onCancel() {

                            }
                        })
                }else {
                    Msg.show(this, "未获得相册权限")
                }
            }
    }

    fun updateLoadHeadImage(image: LocalMedia) {
        // The upload runs only for an image that was both cropped and compressed, since
        // compressPath is the file sent. Otherwise, or if that file is missing, the method returns
        // without any message.
        if (image.isCut && image.isCompressed) {
            val imageFile = File(image.compressPath)
            if (imageFile.exists()) {
                val requestBody = imageFile.asRequestBody("image/jpg".toMediaTypeOrNull())
                // The server receives the image in the form field "file", with the file's own name
                // and type image/jpg.
                val part = MultipartBody.Part.createFormData("file", imageFile.name, requestBody)
                loadingPopupView.show()
                SR().setActivity(this)
                    .getApi(ApiClient.instance.service.updateImage(part)) { vo ->
                        loadingPopupView.dismiss()
                        if (vo.isSuccess) {
                            if (vo.data != null && vo.data!!.size > 0) {
                                // Expects the first data element to be a map holding a String
                                // "fullPath". Any other shape makes the cast throw.
                                val headPath = (vo.data!![0] as Map<String, Any>)["fullPath"] as String
                                // With an empty path or no user, the local update is skipped, yet
                                // "上传完成" is still shown below.
                                if (!Utils.isEmpty(headPath) && GApplication.user != null) {
                                    GApplication.user!!.userHead = headPath
                                    // Saves the whole user object as JSON under the key "user", so
                                    // the stored copy carries the new head path too.
                                    SpHelper.put("user", JsonUtil.gson
                                        .toJson(GApplication.user!!))
                                    // Other screens, such as MeFragment, are told through a local
                                    // broadcast with the USER_HEAD_CHANGED action.
                                    LocalBroadcastManager.getInstance(this)
                                        .sendBroadcast(Intent(MeFragment.USER_HEAD_CHANGED))
                                    // Runs after userHead was changed, so load() uses the new
                                    // signature and Glide fetches fresh.
                                    load()
                                }
                            }
                            Msg.show(this, "上传完成")
                        }else {
                            // On failure, a fixed message is shown rather than vo.msg.
                            Msg.show(this, "上传失败")
                        }
                    }
            }
        }
    }
}
