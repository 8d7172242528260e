// Stand-in for XPopup's InputConfirmPopupView: an AlertDialog with an EditText whose text the confirm button reports;
// the cancel button calls the cancel listener.
package com.lxj.xpopup.impl

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.EditText
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnInputConfirmListener

/**
 * Builds a plain AlertDialog holding a blank EditText, unlike XPopup, which draws its own popup
 * view; confirm hands the typed text to the listener as a String.
 */
class InputConfirmPopupView(context: Context?, dismissOnTouchOutside: Boolean,
                            private val title: CharSequence?,
                            private val content: CharSequence?,
                            private val inputConfirmListener: OnInputConfirmListener,
                            private val cancelListener: OnCancelListener?) : BasePopupView(context, dismissOnTouchOutside) {

    override fun createDialog(context: Context): Dialog {
        val editText = EditText(context)
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(content)
            .setView(editText)
            .setPositiveButton("确定") { _, _ -> inputConfirmListener.onConfirm(editText.text.toString()) }
            .setNegativeButton("取消") { _, _ -> cancelListener?.onCancel() }
            .create()
    }
}
