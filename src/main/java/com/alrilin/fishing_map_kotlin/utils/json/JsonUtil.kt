/*
 * Builds Gson instances that share one set of date, timestamp, SQL date and BigDecimal adapters,
 * and offers shortcuts for turning objects into JSON. Every entry point gets a fresh builder from
 * getGsonBuilder, so a setting added by one caller, such as null serialisation, does not carry
 * over to another.
 */
package com.alrilin.fishing_map_kotlin.utils.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import java.math.BigDecimal
import java.sql.Timestamp
import java.util.Date
import java.util.HashMap

class JsonUtil {

    companion object{
        var typeAdapterMap: MutableMap<Class<*>, TypeAdapter<*>> = HashMap()

        init{
        typeAdapterMap[BigDecimal::class.java] = BigDecimalTypeAdapter()
    }

        /**
         * Adapters are registered by exact type, so a field declared as Timestamp goes to
         * TimestampTypeAdapter rather than DateTypeAdapter, even though Timestamp extends Date.
         */
        private fun getGsonBuilder(): GsonBuilder {
            val gsonBuilder = GsonBuilder()

            gsonBuilder.registerTypeAdapter(
                Timestamp::class.java,
                TimestampTypeAdapter()
            )
                .registerTypeAdapter(
                    java.sql.Date::class.java,
                    SqlDateTypeAdapter()
                )
                .registerTypeAdapter(
                    BigDecimal::class.java,
                    BigDecimalTypeAdapter()
                )
                .registerTypeAdapter(
                    Date::class.java,
                    DateTypeAdapter()
                )
            return gsonBuilder

        }

        /**
         * bean to json
         */
        fun beanToJson(obj: Any?): String {
            return getGsonBuilder().create().toJson(obj)
        }

        /**
         * Each read returns a new Gson with the same adapters.
         */
        val gson: Gson
            get() = getGsonBuilder().create()


        /**
         * Returns a Gson built the same way as the gson property.
         */
        @Deprecated("")
        fun getGson(custom: Boolean?): Gson {
            val gsonBuilder = getGsonBuilder()
            return gsonBuilder.create()
        }

        @Deprecated("")
        fun getGson(typeAdapterMap: Map<Class<*>?, TypeAdapter<*>?>?): Gson {
            val gsonBuilder = getGsonBuilder()
            return gsonBuilder.create()
        }

        fun beanToJsonIncludeNull(obj: Any?): String {
            val gsonBuilder = getGsonBuilder()
            // This is set only on this call's own builder, so only this method writes null fields
            // as JSON null.
            gsonBuilder.serializeNulls()
            return gsonBuilder.create().toJson(obj)
        }
    }



}
