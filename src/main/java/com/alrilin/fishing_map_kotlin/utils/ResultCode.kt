/*
 * Result codes travel as strings, grouped by hundreds in the manner of HTTP status classes. There
 * is no entry for 306.
 */
package com.alrilin.fishing_map_kotlin.utils

object ResultCode {
    val CONTINUE_REQUEST = "100"

    val SWITCH_PROTOCOL = "101"

    /**
     * Each value is a String, not an Int, so compare codes by string equality and not numerically.
     */
    val SUCCESS = "200"

    /**
     * From 201 through 209 the names differ from the standard HTTP meanings of those numbers, so
     * read them by name rather than by the HTTP table.
     */
    val NO_PASS = "201"

    val DATA_EXISTS = "202"

    val NON_PERMISSION = "203"

    val UNAUTHORIZED = "204"

    val REST_CONTENT = "205"

    val PART_CONTENT = "206"

    val CONFIRM_DEFAULT = "207"

    val CONFIRM = "208"

    val DATA_NOT_EXISTS = "209"

    val MULTIPLE_CHOICES = "300"

    val MOVED_PERMANENT = "301"

    val MOVED_TEMP = "302"

    val OTHER_LOCATION = "303"

    val NOT_CHANGED = "304"

    val USE_PROXY = "305"

    val TEMP_REDIRECT = "307"

    val FAILURE = "400"

    val NO_LOGIN = "401"

    val TIMEOUT = "402"

    val FORBID = "403"

    val NOT_FOUND = "404"

    val METHOD_DISABLE = "405"

    val NOT_ACCEPT = "406"

    val NO_PROXY_PERMISSION = "407"

    val REQUEST_TIMEOUT = "408"

    val CONFLICT = "409"

    val DELETED = "410"

    val NOT_REQUEST_LENGTH = "411"

    val NOT_PREREQUISITE = "412"

    val REQUEST_ENTITY_LARGE = "413"

    val URI_OVERLENGTH = "414"

    val UNSUPPORTED_MEDIATYPE = "415"

    val REQUEST_OVER_RANGE = "416"

    val UNSATISFY_EXPECTATION = "417"

    /**
     * 418 carries an app-specific meaning here, like the 2xx codes above it.
     */
    val NO_USER = "418"

    val EXCEPTION = "500"

    val NOT_IMPLEMENTED = "501"

    val BAD_GATEWAY = "502"

    val SERVICE_UNAVAILABLE = "503"

    val GATEWAY_TIMEOUT = "504"
}
