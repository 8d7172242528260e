/*
 * Lets Gson read and write java.sql.Timestamp through the shared DateTypeAdapter formatting, so
 * timestamps use the same text forms as other dates.
 */
package com.alrilin.fishing_map_kotlin.utils.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.sql.Timestamp
import java.text.ParseException
import java.util.Date

/**
 * Gson java.sql.Timestamp 时间转换器
 *
 */
class TimestampTypeAdapter : JsonSerializer<Timestamp>,
    JsonDeserializer<Timestamp?> {
    override fun serialize(
        ts: Timestamp,
        t: Type?,
        jsc: JsonSerializationContext?
    ): JsonElement? {
        // Formatting through the seconds-precision pattern drops fractions of a second, so a
        // timestamp at 15:47:12.345 is written as 15:47:12.
        return DateTypeAdapter.serializeDateType(
            Date(ts.time),
            t,
            jsc
        )
    }

    /**
     * 标准格式【2017-08-03 15:47:12 】
     */
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        t: Type?,
        jsc: JsonDeserializationContext?
    ): Timestamp {
        try {
            val d = DateTypeAdapter.deserializeDateType(json!!, t, jsc)
            // Parse failures come out as RuntimeException, and a date-only string gives a
            // timestamp at midnight.
            return Timestamp(d!!.time)
        } catch (e: ParseException) {
            throw RuntimeException(e.message)
        }
    }
}
