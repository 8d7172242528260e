// Stand-in for XPopup's LoadingPopupView: a small dialog holding a ProgressBar.
package com.lxj.xpopup.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import com.lxj.xpopup.core.BasePopupView

class LoadingPopupView(context: Context?, dismissOnTouchOutside: Boolean) : BasePopupView(context, dismissOnTouchOutside) {

    /**
     * No title text, unlike XPopup's loading popup.
     */
    override fun createDialog(context: Context): Dialog =
        AlertDialog.Builder(context).setView(ProgressBar(context)).create()
}
