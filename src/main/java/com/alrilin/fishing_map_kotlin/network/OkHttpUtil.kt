package com.alrilin.fishing_map_kotlin.network

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

object OkHttpUtil {
    /**
     * Text field sent as text/plain.
     */
    fun createTextRequestBody(source: String) : RequestBody {
        return source.toRequestBody("text/plain".toMediaTypeOrNull())
    }

    fun createPartWithAllImageFormats(requestKey: String, file: File) : MultipartBody.Part {
        return MultipartBody.Part.createFormData(requestKey, file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
    }
}
