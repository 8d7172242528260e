/*
 * Wraps the app's private SharedPreferences file named "default" in typed put and get calls.
 * Primitive types and strings are stored natively, and any other value is stored as a Gson JSON
 * string. get chooses how to read a key from the runtime type of the default it is given, so it
 * should be called with the same type that was used to store the key.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.content.Context
import android.content.SharedPreferences
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil

object SpHelper {

    /**
     * Created on first use, so GApplication.instance must already be set by then.
     */
    val sp: SharedPreferences by lazy {
        GApplication.instance.getSharedPreferences("default",Context.MODE_PRIVATE)
    }

    /**
     * A Double is not matched by Float, so put("k", 1.5) stores the JSON string "1.5". Writes go
     * through apply, which updates memory at once and writes to disk in the background.
     */
    fun put(key : String , value : Any){
        with(sp.edit()) {
            when(value){
                is Int        -> putInt(key,value)
                is Float      -> putFloat(key,value)
                is Boolean    -> putBoolean(key,value)
                is Long       -> putLong(key,value)
                is String     -> putString(key,value)
                else          -> putString(key,JsonUtil.gson.toJson(value))
            }.apply()
        }
    }

    fun find(key: String):Boolean{
        return sp.contains(key)
    }

    /**
     * A missing key returns the default unchanged. If the stored type differs from the default's
     * type, SharedPreferences throws ClassCastException.
     */
    inline fun <reified T>get(key: String,o : T):T{
        if (!find(key)){
            return o
        }
        return when(o){
            is Int     -> sp.getInt(key,o)
            is Long    -> sp.getLong(key,o)
            is Float   -> sp.getFloat(key,o)
            is String  -> sp.getString(key,o)
            is Boolean -> sp.getBoolean(key,o)
            else       -> {
                // Parses against the erased class of T, so type arguments of a generic T, such as
                // a list's element type, are not known to Gson.
                JsonUtil.gson.fromJson(sp.getString(key,""), T::class.java)
            }
        } as T
    }

    /**
     * Returns true whether or not the key existed.
     */
    fun remove(key: String):Boolean{
        if (!find(key)){
            return true
        }else{
            sp.edit().apply {
                remove(key)
                apply()
            }
            return true
        }

    }


    /**
     * Removes every key in the "default" file, not only keys written through put.
     */
    fun clear(){
        sp.edit().apply {
            clear()
            apply()
        }
    }

}
