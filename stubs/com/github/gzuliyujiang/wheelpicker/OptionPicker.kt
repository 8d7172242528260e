// Stand-in for AndroidPicker's OptionPicker: a single-choice android.app.AlertDialog whose confirm button reports the picked position and item.
package com.github.gzuliyujiang.wheelpicker

import android.app.Activity
import android.app.AlertDialog
import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener

class OptionPicker(private val activity: Activity) {

    private var title: CharSequence? = null
    private var bodyWidth = 0
    private var data: List<*> = emptyList<Any?>()
    private var defaultPosition = 0
    private var listener: OnOptionPickedListener? = null

    fun setTitle(title: CharSequence?) {
        this.title = title
    }

    /** Width of the wheel body in dp; the list dialog has no wheel, so it is only kept. */
    fun setBodyWidth(width: Int) {
        bodyWidth = width
    }

    fun setData(data: List<*>) {
        this.data = data
    }

    fun setDefaultPosition(position: Int) {
        defaultPosition = position
    }

    fun setOnOptionPickedListener(listener: OnOptionPickedListener?) {
        this.listener = listener
    }

    /**
     * A plain AlertDialog list stands in for the library's wheel picker dialog, so it looks and
     * scrolls differently.
     */
    fun show() {
        var picked = if (defaultPosition in data.indices) defaultPosition else 0
        val labels = Array<CharSequence>(data.size) { data[it].toString() }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setSingleChoiceItems(labels, picked) { _, which -> picked = which }
            .setPositiveButton("确定") { _, _ ->
                if (picked in data.indices) {
                    listener?.onOptionPicked(picked, data[picked])
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
