/*
 * Shows platform AlertDialogs for notices, text input and single choice, and returns the user's
 * answer through MsgDone. Each call builds a fresh dialog and shows it immediately. Callbacks fire
 * only on a button or item click, so closing a dialog with back or an outside touch calls nothing.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.EditText
import com.alrilin.fishing_map_kotlin.R

object Msg {
    fun show(context: Context, msg: String?) {
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.drawable.notice_72)
        builder.setTitle("提示")
        builder.setMessage(msg)

        builder.setPositiveButton("确定") { dialogInterface, i -> }
        builder.show()
    }

    fun notice(mContext: Context?, msg: String?, msgDone: MsgDone) {
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle("提示")
        builder.setMessage(msg)

        // Passes null as the text; callers learn only that OK was pressed.
        builder.setPositiveButton("确定") { dialogInterface, i -> msgDone.done(dialogInterface, null) }

        builder.create().show()
    }

    fun noticeEditText(mContext: Context?, msgDone: MsgDone, msg: String?, defaultStr: String?) {
        //dialog参数设置
        val builder = AlertDialog.Builder(mContext)
        builder.setIcon(R.drawable.notice_72)
        builder.setTitle("提示")
        builder.setMessage(msg)

        val inputView = LayoutInflater.from(mContext).inflate(R.layout.layout_msg_input, null)
        builder.setView(inputView)
        val editText = inputView.findViewById<EditText>(R.id.layout_msg_input_et)
        if (!Utils.isEmpty(defaultStr)) {
            editText.setText(defaultStr)

        }
        // The entry is trimmed of leading and trailing characters at or below space, so "  ab "
        // arrives as "ab"; Cancel calls nothing.
        builder.setPositiveButton("确定") { dialogInterface, i ->

            msgDone.done(dialogInterface, editText.getText().toString().trim { it <= ' ' })
        }

        builder.setNegativeButton("取消") { dialogInterface, i -> }
        builder.show()
    }
    fun noticeEditText(mContext: Context?, msgDone: MsgDone, msg: String?) {
        noticeEditText(mContext,msgDone,msg,"");
    }

    fun showChooseDialog(context: Context?, msgDone: MsgDone, title: String?, strings: Array<String>) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        // No item starts checked (-1); tapping one reports its string and closes the dialog at
        // once, so only one choice is delivered.
        builder.setSingleChoiceItems(strings, -1) { di, i ->
            msgDone.done(di, strings[i])
            di.dismiss()
        }

        builder.show()
    }

    private fun canCloseDialog(dialogInterface: DialogInterface, close: Boolean) {
        try {
            val field = dialogInterface.javaClass.superclass.getDeclaredField(
                    "mShowing")
            field.isAccessible = true
            field.set(dialogInterface, close)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
