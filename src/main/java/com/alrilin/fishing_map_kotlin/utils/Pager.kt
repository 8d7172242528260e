/*
 * Keeps the paging state for one list query, which is the page number, rows per page and the
 * offset of the page's first row. Setting pageNo or pageSize through their setters calls
 * setPageStart, so pageStart follows both values once both are non-null. A new instance starts
 * with every field null. Only the three Pager functions called on an existing instance fill it.
 */
package com.alrilin.fishing_map_kotlin.utils

class Pager {
    // rowCount,总记录数
    var rowCount: Int? = null

    // pageNo,页码
    private var mPageNo: Int? = null
    /**
     * Every assignment also recomputes pageStart, and a value below 1 is stored as 1 once pageSize
     * is known.
     */
    var pageNo: Int?
        get() {
            return mPageNo
        }
        set(pageNo) {
            mPageNo = pageNo
            setPageStart()
        }

    // pageSize,每页记录数
    private var mPageSize: Int? = null
    var pageSize: Int?
        get() {
            return mPageSize
        }
        set(pageSize) {
            mPageSize = pageSize
            setPageStart()
        }

    // pagerCount,总页数
    var pagerCount: Int? = null

    // pageStart,每页开始索引
    private var pageStart: Int? = null

    /**
     * Read-only view of pageStart, which is null until setPageStart has run with both values set.
     */
    val pageStrat: Int?
        get() {
            return pageStart
        }

    /**
     * Defaults to page 1 of 10 rows at offset 0.
     */
    fun Pager() {
        mPageNo = 1
        mPageSize = 10
        pageStart = 0
    }

    fun Pager(rowCount: Int) {
        this.rowCount = rowCount
    }

    /**
     * Copies the page number, size and offset from another pager and takes a new rowCount.
     * pagerCount is not copied.
     */
    fun Pager(pager: Pager, rowCount: Int) {
        this.mPageNo = pager.mPageNo
        this.mPageSize = pager.mPageSize
        this.pageStart = pager.pageStart
        this.rowCount = rowCount
    }

    /**
     * Until both pageNo and pageSize are set, pageStart is left as it is. A pageNo below 1 becomes
     * 1. For example, pageNo 3 with pageSize 10 gives pageStart 20.
     */
    fun setPageStart() {
        if (mPageNo == null || mPageSize == null) return
        if (mPageNo!! < 1) {
            mPageNo = 1
        }
        val _pageNo = mPageNo!! - 1
        pageStart = _pageNo * mPageSize!!
    }

    /**
     * Computes the offset directly rather than reading pageStart. If pageNo or pageSize is null,
     * the !! throws NullPointerException. For example, pageNo 1 with pageSize 10 gives 0.
     */
    val startIndex: Int
        get() {
            if (mPageNo!! < 1) {
                mPageNo = 1
            }
            val _pageNo = mPageNo!! - 1
            return _pageNo * mPageSize!!
        }

}
