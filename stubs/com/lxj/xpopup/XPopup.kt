// Stand-in for XPopup's entry point: XPopup.Builder makes the popups the app uses, built on android.app.AlertDialog.
package com.lxj.xpopup

import android.content.Context
import android.widget.ImageView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.impl.BottomListPopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.impl.InputConfirmPopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.OnInputConfirmListener
import com.lxj.xpopup.interfaces.OnSelectListener
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.interfaces.XPopupImageLoader

class XPopup {

    /**
     * Only these two options exist here, while XPopup's Builder offers many more, such as shadow
     * and animation settings.
     */
    class Builder(private val context: Context?) {

        private var dismissOnTouchOutside = true
        private var dismissOnBackPressed = true

        fun dismissOnTouchOutside(value: Boolean): Builder {
            dismissOnTouchOutside = value
            return this
        }

        fun dismissOnBackPressed(value: Boolean): Builder {
            dismissOnBackPressed = value
            return this
        }

        private fun <T : BasePopupView> T.built(): T = also { it.dismissOnBackPressed = dismissOnBackPressed }

        fun asLoading(): LoadingPopupView = LoadingPopupView(context, dismissOnTouchOutside).built()

        fun asConfirm(title: CharSequence?, content: CharSequence?, confirmListener: OnConfirmListener): ConfirmPopupView =
            asConfirm(title, content, null, null, confirmListener, null, false)

        fun asConfirm(title: CharSequence?, content: CharSequence?, confirmListener: OnConfirmListener,
                      cancelListener: OnCancelListener): ConfirmPopupView =
            asConfirm(title, content, null, null, confirmListener, cancelListener, false)

        fun asConfirm(title: CharSequence?, content: CharSequence?, cancelText: CharSequence?, confirmText: CharSequence?,
                      confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?,
                      isHideCancel: Boolean): ConfirmPopupView {
            val popup = ConfirmPopupView(context, dismissOnTouchOutside, title, content, cancelText, confirmText,
                    confirmListener, cancelListener)
            popup.isHideCancel = isHideCancel
            return popup.built()
        }

        fun asBottomList(title: CharSequence?, data: Array<String>, selectListener: OnSelectListener): BottomListPopupView =
            BottomListPopupView(context, dismissOnTouchOutside, title, data, selectListener).built()

        fun asInputConfirm(title: CharSequence?, content: CharSequence?,
                           inputConfirmListener: OnInputConfirmListener): InputConfirmPopupView =
            asInputConfirm(title, content, null, null, inputConfirmListener, null, 0)

        /** inputContent, hint and bindLayoutId (a custom layout) are not used by the stand-in. */
        fun asInputConfirm(title: CharSequence?, content: CharSequence?, inputContent: CharSequence?, hint: CharSequence?,
                           inputConfirmListener: OnInputConfirmListener, cancelListener: OnCancelListener?,
                           bindLayoutId: Int): InputConfirmPopupView =
            InputConfirmPopupView(context, dismissOnTouchOutside, title, content, inputConfirmListener, cancelListener).built()

        fun asImageViewer(srcView: ImageView?, currentPosition: Int, urls: List<Any?>,
                          srcViewUpdateListener: OnSrcViewUpdateListener,
                          imageLoader: XPopupImageLoader): ImageViewerPopupView =
            ImageViewerPopupView(context, dismissOnTouchOutside, srcView, currentPosition, urls,
                    srcViewUpdateListener, imageLoader).built()
    }
}
