// Stand-in for SmartSwipe's SmartSwipeBack: gives every accepted activity a consumer from the factory and wraps its content.
package com.billy.android.swipe

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ViewGroup

object SmartSwipeBack {

    fun interface ActivitySwipeBackFilter {
        fun onFilter(activity: Activity?): Boolean
    }

    @JvmStatic
    fun activityBack(application: Application?, factory: (Activity?) -> SwipeConsumer, filter: ActivitySwipeBackFilter?) {
        application?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Consumers made on create, waiting for the content view, which activities set after super.onCreate.
            private val pending = HashMap<Activity, SwipeConsumer>()

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (filter == null || filter.onFilter(activity)) {
                    pending[activity] = factory(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                val consumer = pending.remove(activity) ?: return
                val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
                SmartSwipeWrapper.wrap(content, consumer)
            }

            override fun onActivityDestroyed(activity: Activity) {
                pending.remove(activity)
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
