/*
 * A horizontal scroller that snaps when the finger is released. If it is scrolled at least half of
 * an 80dp button width, it opens fully and calls onShowDel. Otherwise it springs back closed. Any
 * layout change resets it to closed.
 */
package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.HorizontalScrollView

import com.blankj.utilcode.util.SizeUtils

/**
 * 自定义侧滑按钮：松手时滑过一半宽度则展开并回调 onShowDel，否则自动弹回
 */
class SlidingButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private var first = false
    private var buttonWidth = 0
    var onShowDel : (()-> Unit)? = null

    companion object{
        private const val TAG = "SlidingButtonView"
    }
    init {
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if(!first){
            first = true
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The view is reset to closed, and the button width is recomputed in pixels for the
        // current screen density.
        if(changed){
            scrollTo(0,0)
            buttonWidth = SizeUtils.dp2px(80F)
        }
    }



    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when(ev.action){
            // Up and cancel events are consumed here and not passed to super, so the scroller's
            // own fling does not run and only the snap moves the view.
            MotionEvent.ACTION_CANCEL,MotionEvent.ACTION_UP->{
                Log.d(TAG,"onTouchEvent: ")
                changeScrollx()
                true
            }else -> super.onTouchEvent(ev)
        }
    }

    private fun changeScrollx(){
        // With 80dp at density 2, the width is 160px and the threshold is 80px, so a scrollX of 80
        // opens the view and 79 closes it.
        if(scrollX >= buttonWidth/2){
            this.smoothScrollTo(buttonWidth,0)
            onShowDel?.invoke()
        }else{
            this.smoothScrollTo(0,0)
        }
    }
}
