/*
 * String constants for notification kinds; each value is its constant's name in camel case, e.g.
 * LOGOUT_SMACK holds logoutSmack.
 */
package com.alrilin.fishing_map_kotlin.dom

object NotifyType {
    const val reloadPointShare: String = "reloadPointShare"
    const val sharePointChanged: String = "sharePointChanged"
    const val reloadRecodeTrackShare: String = "reloadRecodeTrackShare"
    const val loginChangedDevice: String = "loginChangedDevice"
    const val NOTIFY_BROADCAST: String = "notifyBroadcast"
    const val LOGOUT_SMACK: String = "logoutSmack"


}
