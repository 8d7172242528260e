/*
 * Drives a horizontal card gallery. Each horizontal scroll step is added to a pixel offset, the
 * offset is turned into a page index, and that index picks which card and which two neighbours get
 * scaled vertically. attachToRecyclerView must run first, because it adds the scroll listener,
 * posts the width calculation and attaches the snap helper. The page width stays zero until the
 * posted calculation runs, so page tracking is skipped before then. When scrolling stops exactly
 * on the first or last page, the snap helper is told not to move.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

class CardScaleHelper
    (
    context: Context,
    recyclerView: RecyclerView
) {
    /**
     * Scale of the cards beside the current one
     */
    private var mScale = 0.8f

    private var mPagePadding = 15

    // Given in dp, like mPagePadding. Both are read only when the posted width calculation runs,
    // so changing them after that has no effect.
    var mShowLeftCardWidth = 60

    private var mCardWidth = 0

    private var mCardGalleryWidth = 0

    /**
     * Accumulated horizontal scroll offset
     */
    private var mCurrentItemOffset = 0

    var currentItemPos = 0
    private val mLinearSnapHelper = CardLinearSnapHelper()
    private var mRecyclerView: RecyclerView

    var mContext: Context

    // Scroll distance of one page
    private var mOnePageWidth = 0


    var itemPositionChanged: ((Int) -> Unit)? = null


    fun attachToRecyclerView(mRecyclerView: RecyclerView) {
        this.mRecyclerView = mRecyclerView
        mContext = mRecyclerView.context
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // No snapping needed at the first or the last item
                mLinearSnapHelper.mNoNeedToScroll =
                    newState == RecyclerView.SCROLL_STATE_IDLE && (mCurrentItemOffset == 0 || mCurrentItemOffset == getDestItemOffset(
                        mRecyclerView.adapter!!.itemCount - 1
                    ))
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dx != 0) {
                    // The offset assumes the list starts at 0. Scrolls with no horizontal movement
                    // are ignored.
                    mCurrentItemOffset += dx
                    computeCurrentItemPos()
                    onScrolledChangedCallback()
                }
            }
        })
        initWidth()
        mLinearSnapHelper.attachToRecyclerView(mRecyclerView)
    }

    private fun initWidth() {
        // This is posted so it runs after the RecyclerView has been measured and has a non-zero
        // width. Example: a width of 1080px with padding 15 and side 60 gives 150dp; at density 3
        // that is 450px, so the card and one page are each 630px.
        mRecyclerView.post(object : Runnable {
            override fun run() {
                mCardGalleryWidth = mRecyclerView.width
                // Card width = gallery width minus padding and visible neighbour width on both sides
                mCardWidth =
                    mCardGalleryWidth - SizeUtils.dp2px(
                        2f * (mPagePadding + mShowLeftCardWidth)
                    )

                mOnePageWidth = mCardWidth

                // This moves to any position that was set on currentItemPos before the width was
                // known.
                mRecyclerView.smoothScrollToPosition(currentItemPos)

                onScrolledChangedCallback()
            }
        })
    }

    private fun getDestItemOffset(destPos: Int): Int {
        return mOnePageWidth * destPos
    }

    /**
     * Updates the current position once the offset has moved by at least one page
     */
    private fun computeCurrentItemPos() {
        if (mOnePageWidth <= 0) return
        var pageChanged = false
        // Example with 630px pages: at position 0, an offset of 700 is 700 away, so the position
        // becomes 700 / 630 = 1. An offset of 1250 is then only 620 away from page 1, so the
        // position stays 1.
        if (Math.abs(mCurrentItemOffset - currentItemPos * mOnePageWidth) >= mOnePageWidth) {
            pageChanged = true
        }
        if (pageChanged) {
            currentItemPos = mCurrentItemOffset / mOnePageWidth
            itemPositionChanged?.invoke(currentItemPos)
            Log.i(TAG, "\u4f4d\u7f6e\u53d1\u751f\u53d8\u5316\uff0c\u5f53\u524d\u4f4d\u7f6e\uff1a$currentItemPos")
        }
    }

    private fun onScrolledChangedCallback() {
        // Fraction of a page scrolled away from the current item
        val currentIndexPivotSkewValue =
            Math.max(Math.abs(mCurrentItemOffset - currentItemPos * mOnePageWidth) * 1.0 / mOnePageWidth,
                0.0001).toFloat()

        var leftView: View? = null

        if (currentItemPos > 0) {
            leftView = mRecyclerView.layoutManager!!.findViewByPosition(currentItemPos - 1)
        }

        val currentView = mRecyclerView.layoutManager!!.findViewByPosition(currentItemPos)

        var rightView: View? = null
        if (currentItemPos < mRecyclerView.adapter!!.itemCount - 1) {
            rightView = mRecyclerView.layoutManager!!.findViewByPosition(currentItemPos + 1)
        }
        // Neighbours grow from mScale toward 1 while the current card shrinks from 1 toward
        // mScale. With mScale 0.8 and half a page scrolled, all three are at 0.9. Views that are
        // not laid out come back null and are skipped.
        leftView?.scaleY = mScale + (1 - mScale) * currentIndexPivotSkewValue

        currentView?.scaleY = 1 + (mScale - 1) * currentIndexPivotSkewValue
        rightView?.scaleY = mScale + (1 - mScale) * currentIndexPivotSkewValue
    }

    // The scale is read on every scroll event, so a new value takes effect from the next scroll.
    fun setScale(scale: Float) {
        mScale = scale
    }

    fun setPagePadding(pagePadding: Int) {
        mPagePadding = pagePadding
    }

    fun setShowLeftCardWidth(showLeftCardWidth: Int) {
        mShowLeftCardWidth = showLeftCardWidth
    }

    companion object {
        private const val TAG = "CardScaleHelper"
    }

    // attachToRecyclerView later replaces both fields with the view it is given and that view's
    // context.
    init {
        mContext = context
        mRecyclerView = recyclerView
    }
}
