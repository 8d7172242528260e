/*
 * String keys and values for messages: a type key whose values include text and notify, plus
 * notify fields.
 */
package com.alrilin.fishing_map_kotlin.dom

object MsgType {
    const val type = "type"

    const val type_text = "text"
    const val type_notify = "notify"

    const val notify_type = "notify_type"

    const val notify_title = "notify_title"
    const val notify_detail = "notify_detail"

}
