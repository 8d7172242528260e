// Stand-in for XPopup's ImageViewerPopupView: a dialog showing the image at the current position through the image loader.
package com.lxj.xpopup.core

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.interfaces.XPopupImageLoader

class ImageViewerPopupView(context: Context?, dismissOnTouchOutside: Boolean,
                           var srcView: ImageView?,
                           val position: Int,
                           val urls: List<Any?>,
                           val srcViewUpdateListener: OnSrcViewUpdateListener,
                           private val imageLoader: XPopupImageLoader) : BasePopupView(context, dismissOnTouchOutside) {

    fun updateSrcView(srcView: ImageView?) {
        this.srcView = srcView
    }

    override fun createDialog(context: Context): Dialog {
        val imageView = ImageView(context)
        imageView.adjustViewBounds = true
        if (position in urls.indices) {
            imageLoader.loadImage(position, urls[position], imageView)
        }
        imageView.setOnClickListener { dismiss() }
        return AlertDialog.Builder(context).setView(imageView).create()
    }
}
