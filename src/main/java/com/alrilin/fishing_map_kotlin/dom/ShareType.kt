/*
 * Gives the two share kinds, each with its stored string code.
 */
package com.alrilin.fishing_map_kotlin.dom

// 分享类型
enum class ShareType(val type:String) {
    POINT("point"),
    RECODE_TRACK("recodeTrack"),

}
