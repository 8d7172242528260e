// Stand-in for XPopup's ImageViewerPopupView: a full-screen dialog showing the image at the current position through the image loader.
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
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
        // Only the image at position is shown and srcViewUpdateListener is never called, unlike
        // XPopup's viewer, which pages through all urls.
        if (position in urls.indices) {
            imageLoader.loadImage(position, urls[position], imageView)
        }
        imageView.setOnClickListener { dismiss() }
        // The screen's size, so that the loader has room to draw the picture in
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return dialog
    }
}
