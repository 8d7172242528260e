/*
 * Stores and reads string values as files, one per key, under a prefix for the current user: the
 * path is the cache root, then the user's id, then the key, with no separator. While no user or
 * user id is set, set does nothing and get returns null; file errors are logged and swallowed.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.util.Log
import com.blankj.utilcode.util.FileIOUtils
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.GApplication

class DataCache() {
    companion object {
        private val TAG = "DataCache"
        fun set(key: String, value: String) {

            if (GApplication.user != null && GApplication.user?.id != null) {
                try {
                    // For user id 12 and key "list" the file is G_CACHE_PATH + "12list".
                    FileIOUtils.writeFileFromString(G.G_CACHE_PATH + GApplication.user!!.id!! + key, value)
                } catch (e: Exception) {
                    Log.i(TAG, "写入失败")
                }
            }


        }

        fun get(key: String): String? {
            if (GApplication.user != null && GApplication.user?.id != null) {
                try {
                    val v = FileIOUtils.readFile2String(G.G_CACHE_PATH + GApplication.user!!.id!! + key)

                    return v
                } catch (e: Exception) {
                    Log.i(TAG, "写入失败")
                }
            }

            return null
        }
    }
}
