// Stand-in for SmartSwipe's SimpleSwipeListener: callbacks of a swipe consumer, here only the swipe-opened one.
package com.billy.android.swipe.listener

import com.billy.android.swipe.SmartSwipeWrapper
import com.billy.android.swipe.SwipeConsumer

open class SimpleSwipeListener {

    open fun onSwipeOpened(wrapper: SmartSwipeWrapper, consumer: SwipeConsumer, direction: Int) {}
}
