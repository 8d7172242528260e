/*
 * Callback contract handing one ResultVO result back to its caller.
 */
package com.alrilin.fishing_map_kotlin.utils

import com.obriro.x.util.ResultVO

interface Done {
    fun done(vo: ResultVO)
}
