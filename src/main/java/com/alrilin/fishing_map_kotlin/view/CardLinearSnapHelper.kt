/*
 * A LinearSnapHelper whose snapping can be switched off: while mNoNeedToScroll is true it reports
 * a zero distance, so the list does not move to snap.
 */
package com.alrilin.fishing_map_kotlin.view

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

internal class CardLinearSnapHelper : LinearSnapHelper() {
    var mNoNeedToScroll = false
    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        return if (mNoNeedToScroll) {
            intArrayOf(0, 0)
        } else super.calculateDistanceToFinalSnap(layoutManager, targetView)!!
    }
}
