/*
 * Checks what the main screen's left label shows and how failed calls are sorted. The weather
 * tests set a GPS fix and build the expected label from the backend's Weather.at for the same
 * coordinates. A barometer reading shows on the label until the activity is destroyed. Weather
 * that is still cached under the g_defualt_* keys is shown at once. The last test sends requests
 * through NetworkScheduler and ApiResponse and expects each kind of failure to produce its own
 * status code and message.
 */
package com.alrilin.fishing_map_kotlin.account

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import backend.Weather
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.G
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.app
import com.alrilin.fishing_map_kotlin.gpsFix
import com.alrilin.fishing_map_kotlin.grantLocation
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiErrorModel
import com.alrilin.fishing_map_kotlin.network.ApiResponse
import com.alrilin.fishing_map_kotlin.network.NetworkScheduler
import com.alrilin.fishing_map_kotlin.sp
import com.alrilin.fishing_map_kotlin.openMain
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import com.alrilin.fishing_map_kotlin.waitUntil
import com.obriro.x.util.ResultVO
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url
import java.net.ServerSocket

/** Calls that the replacement server can't answer as the app expects. */
interface BrokenCalls {
    @GET
    fun get(@Url url: String): Observable<ResultVO>
}

@RunWith(AppRunner::class)
class MainChecksTest {

    /**
     * Formats the label the way the screen should show it: weather, a space, then the temperature
     * followed by ℃. For a weather of 晴 and a temperature of 25 that gives "晴 25℃".
     */
    private fun expectedWeather(lon: Double = 120.1, lat: Double = 30.2): String {
        val w = Weather.at(lon, lat)
        return "${w["weather"]} ${w["temperature"]}℃"
    }

    @Test
    fun weatherLabelShowsTheWeatherAtTheDevicesPlace() {
        loginNewUser()
        grantLocation()
        gpsFix(120.1, 30.2)
        val main = startMain()
        waitUntil { main.findViewById<TextView>(R.id.laytou_main_left_text).text.toString() == expectedWeather() }
        // The fetched temperature is also kept under the g_defualt_temperature key, which is the
        // cache the reuse test seeds.
        assertEquals(Weather.at(120.1, 30.2)["temperature"], sp("g_defualt_temperature"))
        // Once weather text has arrived, the waiting indicator is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.laytou_main_left_text_wait).visibility)

        // within a degree of the prime meridian (London): a place all the same, a tap shows its weather
        gpsFix(-0.12, 51.5)
        // A tap asks again for the current fix, so the label changes to the weather at the new
        // coordinates.
        main.findViewById<View>(R.id.laytou_main_left_text).performClick()
        waitUntil { main.findViewById<TextView>(R.id.laytou_main_left_text).text.toString() == expectedWeather(-0.12, 51.5) }
    }

    @Test
    fun theBarometersPressureShowsOnTheLabelUntilTheAppCloses() {
        loginNewUser()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // The pressure sensor is added before the main screen opens, so that the screen finds it
        // when it registers its listener.
        val barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        sensors.addSensor(barometer)
        val main = openMain()
        // A single reading of 1013.2 is expected to appear on the label as "1013.2hPa".
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, floatArrayOf(1013.2f)).build())
        waitUntil { "1013.2hPa" in main.get().findViewById<TextView>(R.id.laytou_main_left_text).text }
        main.pause().stop().destroy()
        // An empty listener list after destroy shows that the screen unregistered from the sensor.
        assertEquals(emptyList<Any>(), sensors.listeners)
    }

    @Test
    fun weatherUnder90MinutesOldIsReusedAndATapRefreshesIt() {
        loginNewUser()
        grantLocation()
        gpsFix(120.1, 30.2)
        SpHelper.put("g_defualt_temperature", "-3")
        SpHelper.put("g_defualt_weather", "小雪")
        // A cache time 80 minutes back, that is 80 × 60,000 = 4,800,000 ms, which is under the
        // 90-minute limit. The screen must therefore show the seeded 小雪 -3℃ at once, without a
        // request.
        SpHelper.put("g_defualt_temperature_date", System.currentTimeMillis() - 80 * 60_000L)
        val main = startMain()
        val label = main.findViewById<TextView>(R.id.laytou_main_left_text)
        assertEquals("小雪 -3℃", label.text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.laytou_main_left_text_wait).visibility)

        // A tap bypasses the still-valid cache: the label changes to the live weather, and the
        // stored weather is overwritten.
        label.performClick()
        waitUntil { label.text.toString() == expectedWeather() }
        assertEquals(Weather.at(120.1, 30.2)["weather"], sp("g_defualt_weather"))
    }

    @Test
    fun failedCallsTellNetworkFailureHttpErrorAndBadReplyApart() {
        // Builds its own Retrofit with the app's Gson and RxJava2 adapter, so that @Url can aim
        // one GET at any address. The call is then run through NetworkScheduler and an
        // ApiResponse. A success throws and fails the test; a failure records its status code and
        // message.
        fun failureOf(url: String): Pair<Int, String> {
            val calls = Retrofit.Builder().baseUrl(G.G_SERVER_ADDRESS)
                .addConverterFactory(GsonConverterFactory.create(JsonUtil.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(BrokenCalls::class.java)
            var failure: Pair<Int, String>? = null
            calls.get(url).compose(NetworkScheduler.compose())
                .subscribe(object : ApiResponse<ResultVO>(RuntimeEnvironment.getApplication()) {
                    override fun success(data: ResultVO) = throw AssertionError("answered: $url")
                    override fun failure(statusCode: Int, apiErrorModel: ApiErrorModel) {
                        failure = statusCode to apiErrorModel.message
                    }
                })
            // The scheduler delivers the callback off the calling stack, so the test polls until
            // failure is set.
            waitUntil { failure != null }
            return failure!!
        }
        // Port 0 is bound to get a free port, and use closes it again, so nothing is listening
        // there and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(ApiResponse.NETWORK_ERROR to "网络连接失败，请检查网络", failureOf("http://127.0.0.1:$closedPort/data/user/about"))
        // An unknown path on the server yields 404, and the message includes the code.
        assertEquals(404 to "服务器响应错误（404）", failureOf(G.G_SERVER_ADDRESS + "no/such/call"))
        // This address answers, but the assertion expects its body not to parse into ResultVO,
        // which is reported as PARSE_ERROR.
        assertEquals(ApiResponse.PARSE_ERROR to "数据解析错误", failureOf(G.G_SERVER + "/mapServer/tile?col=1&row=1&level=1&type=vec"))
    }
}
