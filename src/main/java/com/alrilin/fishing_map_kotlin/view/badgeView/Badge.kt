package com.alrilin.fishing_map_kotlin.view.badgeView

/**
 * A count badge shown over a target view.
 */
interface Badge {
    /**
     * Shows the number; 0 (or less) hides the badge.
     */
    fun setBadgeNumber(badgeNumber: Int): Badge

    fun getBadgeNumber(): Int
}
