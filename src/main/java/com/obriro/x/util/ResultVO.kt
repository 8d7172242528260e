/*
 * Builds a response object that carries a result code, a message, optional list data, paging, ids
 * and captured exception text. The companion factories each choose one `ResultCode` (success,
 * confirm, failure, exception, no-login, no-user or no-pass) and pass their arguments to the
 * matching secondary constructor. Overloads are told apart by parameter count and by whether an
 * argument is a `String` or a `List`. `isSuccess` treats a null object, or any code other than
 * `SUCCESS`, as not successful.
 */
package com.obriro.x.util

import com.alrilin.fishing_map_kotlin.utils.Pager
import com.alrilin.fishing_map_kotlin.utils.ResultCode

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter

class ResultVO {

    var tokenKey: String? = null
    var code: String? = null

    var msg: String? = null
    var dataJson: String? = null
    var id: String? = null
    var data: List<*>? = null
    var map: Map<String, Any>? = null
    var page: Pager? = null
    var exception: String? = null
    var ouID: String? = null
    val isSuccess: Boolean
        get() = Companion.isSuccess(this)
    /**
     * Java sees this getter as `get__status`. It always returns the constant "returnCode" from the
     * companion, whatever the instance holds.
     */
    @get:JvmName("get__status")
    val _status: String
        get() = __status

    constructor() {}

    constructor(code: String?) {
        this.code = code
    }

    constructor(code: String?, msg: String?) {
        this.code = code
        this.msg = msg
    }

    constructor(code: String?, msg: String?, data: List<*>?) {
        this.code = code
        this.msg = msg
        this.data = data
    }

    constructor(code: String?, msg: String?, data: List<*>?, page: Pager?) {
        this.code = code
        this.msg = msg
        this.data = data
        this.page = page
    }

    /**
     * The three-string constructors copy `id` into `dataJson` as well. The four-string
     * `billID`/`ouID` constructor below leaves `dataJson` null.
     */
    constructor(code: String?, msg: String?, id: String?) {
        this.code = code
        this.msg = msg
        this.id = id
        this.dataJson = id
    }


    constructor(code: String?, msg: String?, id: String?, data: List<*>?) {
        this.code = code
        this.msg = msg
        this.id = id
        this.dataJson = id
        this.data = data
    }

    constructor(code: String?, msg: String?, id: String?, data: List<*>?, page: Pager?) {
        this.code = code
        this.msg = msg
        this.id = id
        this.dataJson = id
        this.data = data
        this.page = page
    }

    constructor(code: String?, msg: String?, billID: String?, ouID: String?) {
        this.code = code
        this.msg = msg
        this.id = billID
        this.ouID = ouID
    }

    companion object {
        private const val __status = "returnCode"

        /**
         * Takes a nullable object so callers can test a missing result directly.
         */
        fun isSuccess(vo: ResultVO?): Boolean {
            return vo != null && vo.code == ResultCode.SUCCESS
        }


        fun success(obj: Any?): ResultVO {
            if (obj == null) {
                return success()
            }
            // `MutableList::class.java` is `java.util.List`, so any runtime list is passed through
            // as the data. Any other object is wrapped in a one-element list. For example, an
            // `Any`-typed `listOf(1, 2)` gives data [1, 2], while a `Date` gives data [that date].
            // An argument whose static type is `String` resolves to `success(msg)` instead, so it
            // becomes the message.
            return if (MutableList::class.java.isAssignableFrom(obj.javaClass)) {
                success(obj as MutableList<*>)
            } else ResultVO(ResultCode.SUCCESS, "", mutableListOf<Any>(obj))

        }

        fun success(data: List<*>?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, "", data)
        }

        fun success(): ResultVO {
            return ResultVO(ResultCode.SUCCESS, "")
        }

        fun success(msg: String?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg)
        }

        fun success(msg: String?, data: List<*>?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg, data)
        }

        fun success(msg: String?, data: List<*>?, page: Pager?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg, data, page)
        }

        fun success(msg: String?, id: String?, data: List<*>?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg, id, data)
        }

        fun success(msg: String?, billID: String?, ouID: String?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg, billID, ouID)
        }


        fun success(msg: String?, id: String?): ResultVO {
            return ResultVO(ResultCode.SUCCESS, msg, id)
        }


        fun confirm(msg: String?): ResultVO {
            return ResultVO(ResultCode.CONFIRM, msg)
        }

        fun confirm(msg: String?, data: List<*>?): ResultVO {
            return ResultVO(ResultCode.CONFIRM, msg, data)
        }

        /**
         * `dataJson` is assigned after construction because the list constructor does not set it.
         */
        fun confirm(msg: String?, data: List<*>?, boData: String?): ResultVO {
            val result = ResultVO(ResultCode.CONFIRM, msg, data)
            result.dataJson = boData
            return result
        }

        fun confirm(msg: String?, id: String?): ResultVO {
            val result = ResultVO(ResultCode.CONFIRM, msg)
            result.id = id
            return result
        }

        fun confirm(msg: String?, id: String?, boData: String?): ResultVO {
            // The three-string constructor first sets both `id` and `dataJson` to `boData`. `id`
            // is then overwritten, leaving `dataJson` as `boData` and `id` as the given `id`.
            val result = ResultVO(ResultCode.CONFIRM, msg, boData)
            result.id = id
            return result
        }

        @JvmOverloads
        fun failure(msg: String?, data: List<*>? = null): ResultVO {
            return ResultVO(ResultCode.FAILURE, msg, data)
        }

        /**
         * Uses the `FAILURE` code, not `EXCEPTION`, so it gives the same result as `failure(msg)`.
         */
        fun error(msg: String?): ResultVO {
            return ResultVO(ResultCode.FAILURE, msg)
        }

        fun noLogin(): ResultVO {
            return ResultVO(ResultCode.NO_LOGIN, "用户未登录")
        }

        fun noUser(): ResultVO {
            return ResultVO(ResultCode.NO_USER, "用户不存在")
        }

        /**
         * The message comes from `exception.message` and may be null. The full stack trace is
         * written into a byte buffer and stored as text in `exception`, decoded with the platform
         * default charset.
         */
        fun error(exception: Exception): ResultVO {
            val result = ResultVO(ResultCode.EXCEPTION, exception.message)
            val output = ByteArrayOutputStream()
            exception.printStackTrace(PrintWriter(output, true))
            result.exception = output.toString()
            try {
                output.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        fun error(message: String?, exception: Exception): ResultVO {
            // Keeps the captured stack trace and code from `error(exception)` but replaces the
            // exception's own message with the caller's.
            val result = error(exception)
            result.msg = message
            return result
        }

        @JvmOverloads
        fun warn(msg: String?, data: List<*>? = null): ResultVO {
            return ResultVO(ResultCode.NO_PASS, msg, data)
        }

        fun warn(msg: String?, id: String?, data: List<*>?): ResultVO {
            return ResultVO(ResultCode.NO_PASS, msg, id, data)
        }
    }
}
