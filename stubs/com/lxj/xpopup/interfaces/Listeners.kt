// Stand-in for XPopup's listener interfaces (com.lxj.xpopup.interfaces) the app passes as lambdas or objects.
package com.lxj.xpopup.interfaces

import android.widget.ImageView
import com.lxj.xpopup.core.ImageViewerPopupView

fun interface OnConfirmListener {
    fun onConfirm()
}

fun interface OnCancelListener {
    fun onCancel()
}

fun interface OnSelectListener {
    fun onSelect(position: Int, text: String)
}

fun interface OnInputConfirmListener {
    fun onConfirm(text: String)
}

fun interface OnSrcViewUpdateListener {
    fun onSrcViewUpdate(popupView: ImageViewerPopupView, position: Int)
}

interface XPopupImageLoader {
    fun loadImage(position: Int, uri: Any?, imageView: ImageView)
}
