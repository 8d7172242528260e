// Stand-in for XPopup's BasePopupView: common base of the popups, each backed by an android.app.Dialog made on first show().
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context

abstract class BasePopupView(private val context: Context?, private val dismissOnTouchOutside: Boolean) {

    private var dialog: Dialog? = null

    protected abstract fun createDialog(context: Context): Dialog

    open fun show(): BasePopupView {
        val d = dialog ?: createDialog(context!!).also {
            it.setCanceledOnTouchOutside(dismissOnTouchOutside)
            dialog = it
        }
        d.show()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }
}
