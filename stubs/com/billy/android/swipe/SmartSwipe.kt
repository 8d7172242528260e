// Stand-in for SmartSwipe's SmartSwipe helper: only dp2px.
package com.billy.android.swipe

import android.content.Context

object SmartSwipe {

    @JvmStatic
    fun dp2px(dp: Int, context: Context?): Int {
        val density = context?.resources?.displayMetrics?.density ?: 1f
        return (dp * density + 0.5f).toInt()
    }
}
