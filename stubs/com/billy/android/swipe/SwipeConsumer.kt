// Stand-in for SmartSwipe's SwipeConsumer: edge size, enabled directions and the listeners told when a swipe opens.
package com.billy.android.swipe

import com.billy.android.swipe.listener.SimpleSwipeListener

open class SwipeConsumer {

    var edgeSize = 0
        private set
    var enabledDirections = 0
        private set
    val listeners = ArrayList<SimpleSwipeListener>()

    fun setEdgeSize(size: Int): SwipeConsumer {
        edgeSize = size
        return this
    }

    fun enableDirection(direction: Int): SwipeConsumer {
        enabledDirections = enabledDirections or direction
        return this
    }

    fun addListener(listener: SimpleSwipeListener): SwipeConsumer {
        listeners.add(listener)
        return this
    }

    companion object {
        /**
         * SmartSwipe also defines right, top and bottom directions, but this stub has only left.
         */
        const val DIRECTION_LEFT = 1
    }
}
