// Stand-in for XPopup's ConfirmPopupView: an AlertDialog with title, message, a confirm and (unless isHideCancel) a cancel button.
package com.lxj.xpopup.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

/**
 * Builds a plain AlertDialog whose buttons call the listeners, unlike XPopup, which draws its own
 * popup view; isHideCancel counts only if set before createDialog runs.
 */
class ConfirmPopupView(context: Context?, dismissOnTouchOutside: Boolean,
                       private val title: CharSequence?,
                       private val content: CharSequence?,
                       private val cancelText: CharSequence?,
                       private val confirmText: CharSequence?,
                       private val confirmListener: OnConfirmListener?,
                       private val cancelListener: OnCancelListener?) : BasePopupView(context, dismissOnTouchOutside) {

    @JvmField
    var isHideCancel = false

    override fun createDialog(context: Context): Dialog {
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(confirmText ?: "确定") { _, _ -> confirmListener?.onConfirm() }
        if (!isHideCancel) {
            builder.setNegativeButton(cancelText ?: "取消") { _, _ -> cancelListener?.onCancel() }
        }
        return builder.create()
    }
}
