// Stand-in for SmartSwipe's ActivitySlidingBackConsumer: holds the sliding-back look settings; the swipe itself is SwipeConsumer's.
package com.billy.android.swipe.consumer

import android.app.Activity
import com.billy.android.swipe.SwipeConsumer

class ActivitySlidingBackConsumer(val activity: Activity?) : SwipeConsumer() {

    /**
     * These are only stored, whereas SmartSwipe uses them to draw the scrim and shadow and slide
     * the previous activity.
     */
    var relativeMoveFactor = 0.5f
        private set
    var scrimColor = 0
        private set
    var shadowColor = 0
        private set
    var shadowSize = 0
        private set

    fun setRelativeMoveFactor(factor: Float): ActivitySlidingBackConsumer {
        relativeMoveFactor = factor
        return this
    }

    fun setScrimColor(color: Int): ActivitySlidingBackConsumer {
        scrimColor = color
        return this
    }

    fun setShadowColor(color: Int): ActivitySlidingBackConsumer {
        shadowColor = color
        return this
    }

    fun setShadowSize(size: Int): ActivitySlidingBackConsumer {
        shadowSize = size
        return this
    }
}
