/*
 * Converts java.util.Date to and from JSON strings for Gson. Writing uses the yyyy-MM-dd HH:mm:ss
 * pattern, and reading accepts that pattern or a date-only yyyy-MM-dd one, with dots allowed in
 * place of dashes. The companion functions and formatters are also called by the SQL date and
 * timestamp adapters, so changes here affect all three.
 */
package com.alrilin.fishing_map_kotlin.utils.json

import com.alrilin.fishing_map_kotlin.utils.Utils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Gson 时间转换器
 *
 */

/*注册转换是格式：2018-07-23 10:22:34*/

class DateTypeAdapter : JsonSerializer<Date?>, JsonDeserializer<Date?> {
    private val TAG = DateTypeAdapter::class.java.name
    override fun serialize(
        ts: Date?,
        t: Type?,
        jsc: JsonSerializationContext?
    ): JsonElement {
        return serializeDateType(ts, t, jsc)
    }

    override fun deserialize(
        json: JsonElement,
        t: Type?,
        jsc: JsonDeserializationContext?
    ): Date? {
        // A ParseException from malformed text is rethrown unchecked, so it leaves Gson as a
        // RuntimeException that carries the parse message.
        return try {
            deserializeDateType(json, t, jsc)
        } catch (e: ParseException) {
            throw RuntimeException(e.message)
        }
    }

    companion object {
        //没有时间标识
        val dateOnlyFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        fun serializeDateType(
            ts: Date?,
            t: Type?,
            jsc: JsonSerializationContext?
        ): JsonElement {
            val dfDate = format.format(ts)
            //这个就是把时间戳经过处理得到期望格式的时间
            return JsonPrimitive(dfDate)
        }

        @Throws(ParseException::class)
        fun deserializeDateType(
            json: JsonElement,
            t: Type?,
            jsc: JsonDeserializationContext?
        ): Date? {
            if (json !is JsonPrimitive) {
                throw JsonParseException("转换前必须是字符串类型")
            } else {
                var dateStr = json.asString
                if (Utils.isEmpty(dateStr)) return null
                // Dotted dates are normalised before parsing, so "yyyy.MM.dd" input is read the
                // same way as "yyyy-MM-dd".
                if (dateStr.indexOf(".") != -1) {
                    dateStr = dateStr.replace("\\.".toRegex(), "-")
                }
                // A string with no colon has no time part, so the date-only pattern is used and
                // the result is midnight in the default time zone; an empty string has already
                // returned null above.
                return if (dateStr.indexOf(":") == -1) {
                    dateOnlyFormat.parse(dateStr)
                } else {
                    format.parse(dateStr)
                }
            }
        }
    }
}
