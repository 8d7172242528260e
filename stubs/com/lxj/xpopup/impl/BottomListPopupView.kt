// Stand-in for XPopup's BottomListPopupView: an AlertDialog item list reporting the picked index and text.
package com.lxj.xpopup.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.OnSelectListener

class BottomListPopupView(context: Context?, dismissOnTouchOutside: Boolean,
                          private val title: CharSequence?,
                          private val data: Array<String>,
                          private val selectListener: OnSelectListener) : BasePopupView(context, dismissOnTouchOutside) {

    /**
     * A centered AlertDialog here, whereas XPopup's list slides up from the screen bottom.
     */
    override fun createDialog(context: Context): Dialog =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(data) { _, which -> selectListener.onSelect(which, data[which]) }
            .create()
}
