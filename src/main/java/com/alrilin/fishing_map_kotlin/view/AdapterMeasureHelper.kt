package com.alrilin.fishing_map_kotlin.view

import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils

/**
 * Sizes gallery cards to match CardScaleHelper: each item takes one page of
 * (gallery width - 2 * (pagePadding + showLeftCardWidth)), with pagePadding inside the page on both
 * sides; the first and last items get the extra margin that centres them.
 */
class AdapterMeasureHelper {

    private var mPagePadding = 15

    private var mShowLeftCardWidth = 60

    // Width of the RecyclerView, read when a holder is created
    private var mGalleryWidth = 0

    fun onCreateViewHolder(parent: ViewGroup, itemView: View) {
        // Before the RecyclerView has a width, the screen width stands in for it.
        mGalleryWidth = if (parent.width > 0) parent.width else ScreenUtils.getScreenWidth()
        val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
        // Same page width as CardScaleHelper, minus the padding on both sides.
        lp.width = getPageWidth() - 2 * SizeUtils.dp2px(mPagePadding.toFloat())
        itemView.layoutParams = lp
    }

    fun onBindViewHolder(itemView: View, position: Int, itemCount: Int) {
        val padding = SizeUtils.dp2px(mPagePadding.toFloat())
        // The space left of the first page and right of the last, so that they can be centred.
        val side = (mGalleryWidth - getPageWidth()) / 2
        val leftMargin = if (position == 0) side + padding else padding
        val rightMargin = if (position == itemCount - 1) side + padding else padding
        val lp = itemView.layoutParams as ViewGroup.MarginLayoutParams
        if (lp.leftMargin != leftMargin || lp.rightMargin != rightMargin) {
            lp.setMargins(leftMargin, 0, rightMargin, 0)
            itemView.layoutParams = lp
        }
    }

    private fun getPageWidth(): Int {
        return mGalleryWidth - SizeUtils.dp2px(2f * (mPagePadding + mShowLeftCardWidth))
    }
}
