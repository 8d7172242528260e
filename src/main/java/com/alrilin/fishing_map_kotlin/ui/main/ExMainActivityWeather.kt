/*
 * Shows the current weather and barometric pressure on the main screen's weather label, using a
 * 90-minute cache kept in SpHelper. initWeather first starts the pressure sensor listener, then
 * either restores the cached temperature, weather and wind values or asks for fresh data. Fresh
 * data goes from getWeather to getLocationForWeather's location lookup, then to handleGetWeather's
 * network call, which writes the MainActivity fields and the cache. Each of these paths ends in
 * updateWeather, which builds the label text from the shared MainActivity fields. mainActivity
 * must be assigned before any method runs, and stopRelativeAltitudeUpdates is meant to be called
 * when the main screen closes.
 */
package com.alrilin.fishing_map_kotlin.ui.main

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import android.view.View
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.map.MapUtils
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.utils.ExActivityLocation
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils
import java.util.Date

class ExMainActivityWeather {
    /**
     * Set only when the system returns a sensor service; stopRelativeAltitudeUpdates checks
     * isInitialized before touching it.
     */
    lateinit var mSensorManager: SensorManager
    /**
     * Assigned only on devices that report a pressure sensor; otherwise it stays uninitialized.
     */
    lateinit var mSensor: Sensor
    // One listener, so a repeated initWeather registers nothing twice and it can be unregistered
    private val sensorListener = MyListener()

    /**
     * The sensor is registered first so that pressure readings can reach the label. The final
     * updateWeather shows whatever is already known, and the sensor and network callbacks rebuild
     * the label again later.
     */
    fun initWeather() {
        // 气压感应器
        startRelativeAltitudeUpdates()

        // 获取保存的天气数据
        var temperature = ""
        if(SpHelper.find("g_defualt_temperature")){
            temperature = SpHelper.sp.getString("g_defualt_temperature","") as String
        }
        var weather = ""
        if(SpHelper.find("g_defualt_weather")){
            weather = SpHelper.sp.getString("g_defualt_weather","") as String
        }

        // 判断数据是否过期
        var temperature_date = 0L
        // A missing date stays 0 (the epoch), so the computed age is huge and the cache counts as
        // expired.
        if(SpHelper.find("g_defualt_temperature_date")){
            temperature_date = SpHelper.sp.getLong("g_defualt_temperature_date",temperature_date)
        }
        val temperature_d = Date(temperature_date)
        val now = Date()
        // Whole minutes since the cached fetch, truncated by integer division. For example, a
        // value saved 100 minutes ago gives 100, which fails the < 90 check below and triggers
        // getWeather.
        val minutes = ((now.time - temperature_d.time)/1000/60)

        // 判断是否有数据，是否过期（90分钟）
        if(!Utils.isEmpty(temperature) && !Utils.isEmpty(weather) && minutes < 90){
            // 先设置初始值
            mainActivity.updateWeatherDate = temperature_d
            // Restoring updateWeatherDate from the stored time lets a later getWeather judge
            // staleness from the cached fetch rather than refetching at once.
            mainActivity.temperature = temperature
            mainActivity.weather = weather
            var windpower = ""
            if(SpHelper.find("g_defualt_wind_power")){
                windpower = SpHelper.sp.getString("g_defualt_wind_power","") as String
            }
            var winddirection = ""
            if(SpHelper.find("g_defualt_wind_direction")){
                winddirection = SpHelper.sp.getString("g_defualt_wind_direction","") as String
            }
            // Wind values are copied only when non-empty, so an empty cache entry leaves the
            // current MainActivity values untouched.
            if(!Utils.isEmpty(windpower)) mainActivity.windPower = windpower
            if(!Utils.isEmpty(winddirection)) mainActivity.windDirection = winddirection
        }else{
            // 外部执行
            getWeather()
        }

        // 更新数据
        updateWeather()
    }

    // 动态监听气压变化获取气压值
    private inner class MyListener : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent?) {
            // Only pressure events are handled. The reading in values[0] goes through
            // MapUtils.format with argument 1, gets the hPa suffix, and the label is rebuilt on
            // every reading.
            if (event != null && event.sensor.type == Sensor.TYPE_PRESSURE) {
                val pressure = event.values[0] //得到气压值
                mainActivity.pressure = MapUtils.format(pressure.toDouble(),1) + "hPa"
                updateWeather()
            }
        }

        /**
         * Accuracy changes are ignored.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    // 先确认手机型号是否有气压感应器，有：开启监听，无：日志提示手机没有气压感应器
    private fun startRelativeAltitudeUpdates(){
        // If no service comes back, nothing is registered and mSensorManager stays uninitialized.
        val systemService = mainActivity.getSystemService(Context.SENSOR_SERVICE)
        if (systemService != null) {
            mSensorManager = systemService as SensorManager

            val sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)
            if(sensor != null){
                mSensor = sensor
                mSensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }else{
                Log.i(TAG,"手机没有气压感应器")
            }
        }
    }

    // 停止气压监听，随主界面关闭
    fun stopRelativeAltitudeUpdates() {
        if (::mSensorManager.isInitialized) mSensorManager.unregisterListener(sensorListener)
    }

    // 获取定位后更新天气
    fun getLocationForWeather() {
        // The wait indicator works as an in-flight flag: handleGetWeather shows it before the
        // request and hides it in the callback, so a call made during a request is dropped.
        if( mainActivity.weatherWait.visibility == View.VISIBLE) return
        ExActivityLocation(mainActivity).getLocation { vo ->
            if(vo.isSuccess && vo.data != null) {
                if (vo.data!!.size > 0) {
                    // Only the first result row is used; the !! on longitude or latitude throws a
                    // NullPointerException if either key is absent.
                    val map = vo.data!![0] as Map<String, String>
                    val longitude = map["longitude"]!!
                    val latitude = map["latitude"]!!
                    // 更新天气
                    handleGetWeather(longitude, latitude)
                }
            }
        }
    }

    // 先看是否有数据，有但过期：获取一次，没有：获取一次
    fun getWeather(){
        // Fetches when no fetch time is known or the last fetch is more than 90 minutes old: 91
        // minutes fetches, 90 does not. In initWeather's < 90 check, 90 already counts as expired.
        if(mainActivity.updateWeatherDate != null){
            val now = Date()
            val isStale = ((now.time - mainActivity.updateWeatherDate!!.time)/1000/60)>90
            if(isStale){
                // 重新获取天气
                getLocationForWeather()
            }
        }else{
            getLocationForWeather()
        }
    }

    /**
     * 获取自定义位置的当前天气
     */
    fun handleGetWeather(longitude: String, latitude: String) {

        Log.i(TAG,"执行更新天气")
        // 显示等待控件
        mainActivity.weatherWait.visibility = View.VISIBLE
        mainActivity.weatherLabel.isEnabled = false

        // The coordinates are sent as the given strings, wrapped by SR.getUDParm into the
        // geoWeather request.
        val pp = GMap<String, Any>()
            .add("longitude", longitude)
            .add("latitude", latitude)

        val call = ApiClient.instance.service.geoWeather(SR.getUDParm(null, pp))
        SR()
            .setActivity(mainActivity)
            .getApi(call) { ro ->

                // 隐藏等待框
                mainActivity.weatherWait.visibility = View.GONE
                // The indicator is hidden and the label re-enabled on any response, before success
                // is checked, so a failed request still lets getLocationForWeather run again.
                mainActivity.weatherLabel.isEnabled = true

                if(ro.isSuccess){
                    if(ro.data != null) {

                        if( ro.data!!.isNotEmpty() ){
                            // Only the first row is read; each field is cast to String?, so a
                            // missing key yields null.
                            val ret = ro.data!![0] as Map<String, Any>
                            if( ret.isNotEmpty() ){
                                val temperature = ret["temperature"] as String?
                                val weather = ret["weather"] as String?
                                val windDirection = ret["winddirection"] as String?
                                val windPower = ret["windpower"] as String?

                                // 更新到全局变量
                                mainActivity.temperature = temperature
                                // The MainActivity fields take the response values even when null,
                                // while the cache below keeps only non-empty values. An empty
                                // field therefore clears the label's source but keeps the last
                                // cached value.
                                mainActivity.weather = weather
                                mainActivity.windPower = windPower
                                mainActivity.windDirection = windDirection

                                // 存入默认变量
                                if (!Utils.isEmpty(temperature)) SpHelper.put(
                                    "g_defualt_temperature",
                                    temperature!!
                                )
                                if (!Utils.isEmpty(weather)) SpHelper.put(
                                    "g_defualt_weather",
                                    weather!!
                                )
                                if (!Utils.isEmpty(windDirection)) SpHelper.put(
                                    "g_defualt_wind_direction",
                                    windDirection!!
                                )
                                if (!Utils.isEmpty(windPower)) SpHelper.put(
                                    "g_defualt_wind_power",
                                    windPower!!
                                )

                                // The fetch time is set and stored on every non-empty response,
                                // restarting the 90-minute window checked by initWeather and
                                // getWeather.
                                mainActivity.updateWeatherDate = Date()
                                SpHelper.put(
                                    "g_defualt_temperature_date",
                                    mainActivity.updateWeatherDate!!.time
                                )

                                // 更新数据
                                updateWeather()
                            }
                        }

                    }
                }

            }

    }

    // 更新天气，气压数据
    fun updateWeather(){
        // With weather, temperature and pressure all set, the label shows all three. With only
        // pressure, it shows a leading space and the pressure. With weather and temperature but no
        // pressure, the second check writes just those two. With neither, the label is left as it
        // was.
        if(!Utils.isEmpty(mainActivity.pressure) && !Utils.isEmpty(mainActivity.temperature) && !Utils.isEmpty(mainActivity.weather)){
            mainActivity.weatherLabel.text =  mainActivity.weather + " " + mainActivity.temperature + "℃ " + mainActivity.pressure
        }else{
            if( !Utils.isEmpty(mainActivity.pressure)){
                mainActivity.weatherLabel.text = " " + mainActivity.pressure
            }
            if(!Utils.isEmpty(mainActivity.temperature) && !Utils.isEmpty(mainActivity.weather)){
                mainActivity.weatherLabel.text = mainActivity.weather + " " + mainActivity.temperature + "℃"
            }
        }
    }

    companion object {
        private const val TAG: String = "ExMainActivityWeather"

        /**
         * Shared by every instance; reading it before assignment throws
         * UninitializedPropertyAccessException, including from the sensor listener.
         */
        lateinit var mainActivity: MainActivity
    }
}
