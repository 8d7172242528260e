// Stand-in for XPopup's BasePopupView: common base of the popups, each backed by an android.app.Dialog made on first show().
package com.lxj.xpopup.core

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent

/**
 * Unlike XPopup, whose BasePopupView is itself a FrameLayout, this stub is not a View and shows
 * through a Dialog.
 */
abstract class BasePopupView(private val context: Context?, private val dismissOnTouchOutside: Boolean) {

    private var dialog: Dialog? = null

    /** Whether the back key closes the popup (set by XPopup.Builder.dismissOnBackPressed). */
    var dismissOnBackPressed = true

    protected abstract fun createDialog(context: Context): Dialog

    open fun show(): BasePopupView {
        val d = dialog ?: createDialog(context!!).also {
            it.setCanceledOnTouchOutside(dismissOnTouchOutside)
            it.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK && !dismissOnBackPressed }
            dialog = it
        }
        d.show()
        return this
    }

    open fun dismiss() {
        dialog?.dismiss()
    }
}
