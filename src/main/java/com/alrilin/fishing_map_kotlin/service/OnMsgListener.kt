/*
 * Callback that receives a single string message.
 */
package com.alrilin.fishing_map_kotlin.service

interface OnMsgListener
{
    fun msg(msg: String)
}
