// Replacement of the app's backend for local runs and tests: plain stand-ins for the outside services it uses.
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/** Stand-in for the SMS gateway: prints the message it would send, one line per message. */
object Sms {
    fun send(mobilePhone: String, code: String) {
        println("SMS to $mobilePhone: $code")
    }
}

/** Stand-in for reverse geocoding: names built from the rounded coordinates it is given. */
object Geo {
    fun place(longitude: Double, latitude: Double): MutableMap<String, Any?> {
        val ns = if (latitude >= 0) "北纬" else "南纬"
        val ew = if (longitude >= 0) "东经" else "西经"
        val province = "$ns${floor(abs(latitude)).toInt()}度省"
        val city = "$ew${floor(abs(longitude)).toInt()}度市"
        val county = String.format(Locale.ROOT, "%.1f-%.1f区", abs(latitude), abs(longitude))
        val addressName = province + city + county
        val detailAddr = addressName + String.format(Locale.ROOT, "(%.5f,%.5f)", latitude, longitude)
        return linkedMapOf(
            "addressName" to addressName, "province" to province, "city" to city,
            "county" to county, "detailAddr" to detailAddr
        )
    }
}

/** Stand-in for the weather service: values computed from the coordinates it is given. */
object Weather {
    private val skies = listOf("晴", "多云", "阴", "小雨", "阵雨")
    private val directions = listOf("北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风")

    fun at(longitude: Double, latitude: Double): MutableMap<String, Any?> {
        val temperature = (32 - 0.6 * abs(latitude)).roundToInt()
        val sky = skies[(abs(floor(latitude * 10) + floor(longitude * 10)).toInt()) % skies.size]
        val direction = directions[abs(floor(longitude)).toInt() % directions.size]
        val power = abs(floor(latitude + longitude)).toInt() % 5 + 1
        return linkedMapOf(
            "temperature" to temperature.toString(), "weather" to sky,
            "winddirection" to direction, "windpower" to "${power}级"
        )
    }
}

/** Stand-in for the map tile servers: a 256x256 PNG of one solid colour derived from the tile's key. */
object Tiles {
    fun png(col: Int, row: Int, level: Int, type: String): ByteArray {
        val hash = listOf(col, row, level, type.hashCode()).fold(17) { h, v -> h * 31 + v }
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(0x404040 or (hash and 0xBFBFBF))
        g.fillRect(0, 0, 256, 256)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
