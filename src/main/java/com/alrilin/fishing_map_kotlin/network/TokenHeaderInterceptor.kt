/*
 * Adds the stored X-Token value as a header to each request that passes through this OkHttp
 * interceptor. A missing or empty token lets the request through unchanged.
 */
package com.alrilin.fishing_map_kotlin.network

import android.util.Log
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 将Token存放到Header中
 */
class TokenHeaderInterceptor: Interceptor
{
	companion object
	{
		const val TAG = "TokenHeaderInterceptor"
	}
	init
	{
		println("TokenHeaderInterceptor constructor init")
	}
	//拦截器
	@Throws(IOException::class)
	override fun intercept(chain: Interceptor.Chain): Response
	{
		val  mToken: String =
			if (SpHelper.find("X-Token")) SpHelper.sp.getString("X-Token", "") as String
			else ""
		// Only whether a token exists is logged, not the token itself.
		Log.i(TAG, "token present:${mToken.isNotEmpty()}")
		if (mToken.isEmpty())
		{
			return chain.proceed(chain.request())
		}
		// header() replaces any X-Token the request already carried.
		val request = chain.request().newBuilder().header("X-Token",mToken).build()
		return chain.proceed(request)
	}
}
