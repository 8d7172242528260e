/*
 * Gson adapter that writes BigDecimal values as JSON numbers and reads them from either JSON
 * numbers or JSON strings.
 */
package com.alrilin.fishing_map_kotlin.utils.json

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.math.BigDecimal

class BigDecimalTypeAdapter : TypeAdapter<BigDecimal>() {
    override fun write(out: JsonWriter, value: BigDecimal?) {
        out.value(value)
    }

    /**
     * JSON null gives null. Because nextString also accepts number tokens, both 12.5 and "12.5"
     * parse, an empty string gives null, and text such as "abc" becomes a RuntimeException with a
     * Chinese message.
     */
    override fun read(reader: JsonReader): BigDecimal? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        var result: BigDecimal? = null
        try {
            var number: String
            number = reader.nextString()
            if (number.isNotEmpty()) {
                result = BigDecimal(number)
            }
        } catch (e: NumberFormatException) {
            throw RuntimeException("提交或操作的数据，不是有效的数字类型！")
        }
        return result
    }
}
