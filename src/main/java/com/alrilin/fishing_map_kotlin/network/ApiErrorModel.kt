package com.alrilin.fishing_map_kotlin.network

/**
 * Why a request failed: the HTTP status code, or one of ApiResponse's own codes when there was no
 * reply, and a message to show the user.
 */
class ApiErrorModel(var status: Int, var message: String)
