// Stand-in for SmartSwipe's SmartSwipeWrapper: a FrameLayout around an activity's content that turns a drag from the left edge over a third of the width into "swipe opened".
package com.billy.android.swipe

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

class SmartSwipeWrapper(context: Context, val consumer: SwipeConsumer) : FrameLayout(context) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    private var dragging = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                dragging = false
                // Only a left-edge start is tracked here, whereas SmartSwipe also handles drags
                // from the right, top and bottom edges.
                tracking = consumer.enabledDirections and SwipeConsumer.DIRECTION_LEFT != 0 && ev.x <= consumer.edgeSize
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.rawX - downX
                if (tracking && dx > touchSlop && dx > Math.abs(ev.rawY - downY)) {
                    dragging = true
                }
            }
        }
        return dragging
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!tracking) {
            return false
        }
        val dx = event.rawX - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> translationX = Math.max(0f, dx)
            MotionEvent.ACTION_UP -> {
                tracking = false
                dragging = false
                // Whether the swipe opens depends only on the drag distance, and release speed is
                // ignored, whereas SmartSwipe's consumers also weigh fling velocity.
                if (dx > width / 3f) {
                    for (listener in ArrayList(consumer.listeners)) {
                        listener.onSwipeOpened(this, consumer, SwipeConsumer.DIRECTION_LEFT)
                    }
                } else {
                    translationX = 0f
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                tracking = false
                dragging = false
                translationX = 0f
            }
        }
        return true
    }

    companion object {

        /** Moves the children of [content] into a new wrapper, which becomes content's only child. */
        fun wrap(content: ViewGroup, consumer: SwipeConsumer): SmartSwipeWrapper {
            val wrapper = SmartSwipeWrapper(content.context, consumer)
            while (content.childCount > 0) {
                val child = content.getChildAt(0)
                content.removeViewAt(0)
                wrapper.addView(child, child.layoutParams)
            }
            content.addView(wrapper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return wrapper
        }
    }
}
