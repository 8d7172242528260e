package com.alrilin.fishing_map_kotlin.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.lang.ref.WeakReference

/**
 * Bottom sheet behaviour of the map-target panel. The panel holds more than one scrolling list,
 * and BottomSheetBehavior only follows the first one it finds at layout, so the list being touched
 * is handed over with setNestedScrollingChildRef.
 */
class MarketInfoBottomSheetBehavior : BottomSheetBehavior<View> {

    // Used when the behaviour is named by app:layout_behavior in a layout.
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * 设置底部弹窗的嵌套滚动子视图
     */
    fun setNestedScrollingChildRef(view: View) {
        // The field is package-private in BottomSheetBehavior, so it is set through reflection.
        val field = BottomSheetBehavior::class.java.getDeclaredField("nestedScrollingChildRef")
        field.isAccessible = true
        field.set(this, WeakReference(view))
    }
}
