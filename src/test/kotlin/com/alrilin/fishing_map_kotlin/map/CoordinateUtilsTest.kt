/*
 * Checks CoordinateUtils for one point to within 1e-7 degrees: WGS84 to GCJ-02, GCJ-02 to BD-09,
 * and wgs84ToBd09 against the two steps chained. A point outside China must come back unchanged,
 * with zero tolerance.
 */
package com.alrilin.fishing_map_kotlin.map

import com.alrilin.fishing_map_kotlin.AppRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The offsets the navigation hands to Amap (GCJ-02) and Baidu (BD-09), against published reference values. */
@RunWith(AppRunner::class)
class CoordinateUtilsTest {

    @Test
    fun chineseMapOffsets() {
        // reference pairs of the widely used coordtransform library, for (116.404, 39.915) in Beijing
        val gcj = doubleArrayOf(116.41024449916938, 39.916404281501715)
        assertArrayEquals(gcj, CoordinateUtils.wgs84ToGcj02(116.404, 39.915), 1e-7)
        assertArrayEquals(doubleArrayOf(116.41036949371029, 39.92133699351021), CoordinateUtils.gcj02ToBd09(116.404, 39.915), 1e-7)
        // The expected value here is the chained conversion of gcj, so wgs84ToBd09 must agree with
        // applying wgs84ToGcj02 and then gcj02ToBd09.
        assertArrayEquals(CoordinateUtils.gcj02ToBd09(gcj[0], gcj[1]), CoordinateUtils.wgs84ToBd09(116.404, 39.915), 1e-7)
        // outside China (London) GCJ-02 is WGS84
        assertArrayEquals(doubleArrayOf(-0.1276, 51.5072), CoordinateUtils.wgs84ToGcj02(-0.1276, 51.5072), 0.0)
    }
}
