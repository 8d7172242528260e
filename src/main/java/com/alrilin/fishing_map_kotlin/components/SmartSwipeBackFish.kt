/*
 * Installs an edge swipe-back gesture on the application's activities by passing
 * SmartSwipeBack.activityBack a factory that builds one sliding-back consumer per activity,
 * together with the caller's filter. The three activitySlidingBack overloads chain from fewest to
 * most arguments, each shorter one filling in defaults before delegating. Only the longest
 * overload configures the consumer. A completed swipe finishes the swiped activity.
 */
package com.alrilin.fishing_map_kotlin.components

import android.app.Application

import com.billy.android.swipe.SmartSwipe
import com.billy.android.swipe.SmartSwipeBack
import com.billy.android.swipe.SmartSwipeWrapper
import com.billy.android.swipe.SwipeConsumer
import com.billy.android.swipe.consumer.ActivitySlidingBackConsumer
import com.billy.android.swipe.listener.SimpleSwipeListener

class SmartSwipeBackFish {

    companion object {

        fun activitySlidingBack(application: Application?,
                                filter: SmartSwipeBack.ActivitySwipeBackFilter?) {
            // Fills in 0.5 as the relative move factor, then continues through the overload that
            // supplies the edge, shadow and direction defaults.
            activitySlidingBack(application, filter, 0.5f)
        }

        fun activitySlidingBack(application: Application?,
                                filter: SmartSwipeBack.ActivitySwipeBackFilter?,
                                factor: Float) {
            // Converts the sizes from dp for this application's display density. Scrim colour 0,
            // shadow colour Int.MIN_VALUE and the left edge are passed to the consumer unchanged.
            activitySlidingBack(application, filter,
                    SmartSwipe.dp2px(20, application),  // 20dp
                    0,  // scrim color
                    Int.MIN_VALUE,
                    SmartSwipe.dp2px(10, application),  // 10 dp
                    factor,
                    SwipeConsumer.DIRECTION_LEFT)
        }

        fun activitySlidingBack(application: Application?,
                                filter: SmartSwipeBack.ActivitySwipeBackFilter?,
                                edgeSize: Int,
                                scrimColor: Int,
                                shadowColor: Int,
                                shadowSize: Int,
                                factor: Float,
                                direction: Int) {
            // The lambda runs for each activity and returns a new consumer, so no consumer state
            // is shared between activities; each setter returns the consumer, which lets the calls
            // chain.
            SmartSwipeBack.activityBack(application, { activity ->
                ActivitySlidingBackConsumer(activity)
                        .setRelativeMoveFactor(factor)
                        .setScrimColor(scrimColor)
                        .setShadowColor(shadowColor)
                        .setShadowSize(shadowSize)
                        .setEdgeSize(edgeSize)
                        .enableDirection(direction)
                        .addListener(object : SimpleSwipeListener() {
                            override fun onSwipeOpened(wrapper: SmartSwipeWrapper, consumer: SwipeConsumer, direction: Int) {
                                // onSwipeOpened is treated as the end of a full swipe, so the
                                // activity is closed here; the ?. skips the call when activity is
                                // null.
                                activity?.finish()
                            }
                        })
            }, filter)
        }
    }
}
