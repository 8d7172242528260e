/*
 * Lets Gson read and write java.sql.Date by delegating to the DateTypeAdapter companion: values
 * are written as yyyy-MM-dd HH:mm:ss text and read from either the full pattern or the date-only
 * pattern.
 */
package com.alrilin.fishing_map_kotlin.utils.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.sql.Date
import java.text.ParseException

/**
 * Gson java.sql.Date 时间转换器
 *
 */
class SqlDateTypeAdapter : JsonSerializer<Date?>,
    JsonDeserializer<Date?> {
    override fun serialize(
        ts: Date?,
        t: Type?,
        jsc: JsonSerializationContext?
    ): JsonElement? {
        return DateTypeAdapter.serializeDateType(
            ts,
            t,
            jsc
        )
    }

    override fun deserialize(
        json: JsonElement?,
        t: Type?,
        jsc: JsonDeserializationContext?
    ): Date {
        try {
            val d = DateTypeAdapter.deserializeDateType(
                json!!,
                t,
                jsc
            )
            // The parsed java.util.Date is copied into a java.sql.Date through its millisecond
            // value, which keeps any time of day it carried.
            return Date(d!!.time)
        } catch (e: ParseException) {
            throw RuntimeException(e.message)
        }
    }
}
