package com.alrilin.fishing_map_kotlin.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector's image loading, done with Glide.
 */
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * Preview of one picture. PictureSelector shows either the ImageView or, for a long picture,
     * the SubsamplingScaleImageView before it calls this; the bitmap goes to the one shown.
     */
    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        Glide.with(context).asBitmap().load(url).into(object : BitmapImageViewTarget(imageView) {
            override fun onLoadStarted(placeholder: Drawable?) {
                super.onLoadStarted(placeholder)
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                callback?.onHideLoading()
            }

            override fun setResource(resource: Bitmap?) {
                callback?.onHideLoading()
                if (resource == null) {
                    return
                }
                if (longImageView != null && longImageView.visibility == View.VISIBLE) {
                    longImageView.setImage(ImageSource.bitmap(resource))
                } else {
                    imageView.setImageBitmap(resource)
                }
            }
        })
    }

    // 相册目录封面
    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(180, 180).centerCrop().into(imageView)
    }

    // 图片列表
    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    companion object {
        private val engine: GlideEngine by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine {
            return engine
        }
    }
}
