package com.alrilin.fishing_map_kotlin.utils

/**
 * Paging of a list request, sent as JSON. A new Page asks for the first page; rowCount is filled
 * from the reply's page by the caller.
 */
class Page {
    // pageNo,页码，从1开始
    var pageNo: Int = 1

    // pageSize,每页记录数
    var pageSize: Int = 10

    // rowCount,总记录数
    var rowCount: Int = 0
}
