/*
 * Records one login: the phone number, the creator, the time and the device's name and version,
 * all defaulting to null.
 */
package com.alrilin.fishing_map_kotlin.dom

import java.util.Date

class UserLoginLog {
    val id:String? = null
    val mobilePhone: String? = null

    val crDate: Date? = null
    val crUID: String? = null
    val crUN: String? = null


    val deviceName: String? = null
    val deviceVer: String? = null
}
