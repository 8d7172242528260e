package com.alrilin.fishing_map_kotlin.network

import android.content.Context
import android.util.Log
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import java.io.IOException

/**
 * Observer of one request. A reply goes to success; any error goes to failure with an
 * ApiErrorModel that tells a network failure apart from a bad reply. The context is taken because
 * the callers hand one in; nothing here touches the UI.
 */
abstract class ApiResponse<T : Any>(context: Context) : Observer<T> {

    abstract fun success(data: T)

    abstract fun failure(statusCode: Int, apiErrorModel: ApiErrorModel)

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
        success(t)
    }

    override fun onError(e: Throwable) {
        Log.e(TAG, "request failed", e)
        val error = when (e) {
            // The server answered with an HTTP error status.
            is HttpException -> ApiErrorModel(e.code(), "服务器响应错误（${e.code()}）")
            // The reply came but is not the JSON expected. MalformedJsonException is an
            // IOException, so it is matched before the network case.
            is JsonParseException, is MalformedJsonException ->
                ApiErrorModel(PARSE_ERROR, "数据解析错误")
            // No connection, unknown host, refused connection or timeout.
            is IOException -> ApiErrorModel(NETWORK_ERROR, "网络连接失败，请检查网络")
            else -> ApiErrorModel(UNKNOWN_ERROR, "请求失败：${e.message ?: e.javaClass.simpleName}")
        }
        failure(error.status, error)
    }

    override fun onComplete() {
    }

    companion object {
        private const val TAG = "ApiResponse"

        const val NETWORK_ERROR = 1000
        const val PARSE_ERROR = 1001
        const val UNKNOWN_ERROR = 1002
    }
}
