/*
 * HashMap whose add returns the map itself, so puts can chain.
 */
package com.alrilin.fishing_map_kotlin.utils

class GMap<K, V> : HashMap<K, V>() {

    /**
     * 增加元素
     */
    fun add(key: K, Value: V): GMap<K, V> {

        super.put(key, Value)
        return this
    }

}
