package com.alrilin.fishing_map_kotlin.network

import com.alrilin.fishing_map_kotlin.Api
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The one Retrofit client of the app. GApplication.onCreate calls init() first; the base URL is
 * read from G.G_SERVER_ADDRESS at that moment, not when the class is loaded.
 */
class ApiClient private constructor() {
    private var api: Api? = null

    /**
     * Builds the OkHttp and Retrofit clients. Every request carries the X-Token header, replies are
     * read with the app's Gson (dates as "yyyy-MM-dd HH:mm:ss") and calls come back as Observables.
     */
    fun init() {
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(TokenHeaderInterceptor())
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(G.G_SERVER_ADDRESS)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(JsonUtil.gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        api = retrofit.create(Api::class.java)
    }

    /**
     * Builds the client on first use if init() has not run yet.
     */
    val service: Api
        get() {
            if (api == null) {
                init()
            }
            return api!!
        }

    companion object {
        val instance: ApiClient by lazy { ApiClient() }
    }
}
