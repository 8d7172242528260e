/*
 * A single selectable tag: a centred, one-line TextView whose rounded background and text colour
 * follow isViewSelected. Each tag owns its background drawable and recolours it in place, so
 * changing one tag never affects another.
 */
package com.alrilin.fishing_map_kotlin.view.tags

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils

/**
 * One tag of TagContainerLayout: a text on a rounded background that turns blue while selected.
 */
class TagView(context: Context, text: String) : TextView(context) {

    /**
     * This is declared above init because Kotlin runs property initializers and init blocks in
     * declaration order, so the drawable already exists when init assigns it.
     */
    private val tagBackground = GradientDrawable().apply {
        cornerRadius = SizeUtils.dp2px(14f).toFloat()
    }

    /**
     * 是否被选中，选中时改变背景和文字颜色
     */
    var isViewSelected = false
        set(value) {
            // The field must be set before updateColors runs, because updateColors reads
            // isViewSelected to choose the colours.
            field = value
            updateColors()
        }

    init {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
        setSingleLine()
        val h = SizeUtils.dp2px(12f)
        val v = SizeUtils.dp2px(5f)
        setPadding(h, v, h, v)
        background = tagBackground
        // The setter does not run for the initial value, so the deselected colours are applied
        // here explicitly.
        updateColors()
    }

    private fun updateColors() {
        if (isViewSelected) {
            tagBackground.setColor(SELECTED_COLOR)
            setTextColor(Color.WHITE)
        } else {
            tagBackground.setColor(NORMAL_COLOR)
            setTextColor(Color.DKGRAY)
        }
    }

    /**
     * 标签点击事件
     */
    interface OnTagClickListener {
        /**
         * TagContainerLayout passes the tag's index at the moment of the click and the text it
         * shows.
         */
        fun onTagClick(position: Int, text: String)

        fun onTagLongClick(position: Int, text: String)

        fun onSelectedTagDrag(position: Int, text: String)

        fun onTagCrossClick(position: Int)
    }

    companion object {
        private val NORMAL_COLOR = Color.parseColor("#E0E0E0")
        private val SELECTED_COLOR = Color.parseColor("#2196F3")
    }
}
