/*
 * Registers one listener with the system SensorManager for one or more sensors at the normal delay
 * rate. Every reading passes through onSensorChanged, which routes it to one of four caller
 * callbacks by sensor type. The manager reference is kept so that UnRegisterSensor can later
 * detach the same listener.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class SensorUtils(private val sensorCallBack: SensorCallBack) :
    SensorEventListener {
    /**
     * Stays null until a RegisterSensor call, so UnRegisterSensor before registration does
     * nothing.
     */
    private var manager: SensorManager? = null
    /**
     * Each call fetches the manager again and adds the listeners. Listeners from earlier calls
     * stay registered.
     */
    fun RegisterSensor(context: Context, sensorList: List<Sensor>) {
        //获取管理器
        manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        //注册监听器,传进去的第一个参数是SensorEventListener，一般就写this
        //第2个参数是一个Sensor
        //第3个参数是模式中的一种
        //SENSOR_DELAY_FASTEST   0最灵敏度
        //SENSOR_DELAY_GAME      1游戏的频率，够用
        //SENSOR_DELAY_NORMAL    3普通的频率，够一般看手机变动的时候使用
        //SENSOR_DELAY_UI        2对于UI一般的频率
        for (sensor in sensorList) {
            manager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun RegisterSensor(context: Context, sensor: Sensor) {
        //获取管理器
        manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        //注册监听器,传进去的第一个参数是SensorEventListener，一般就写this
        //第2个参数是一个Sensor
        //第3个参数是模式中的一种
        //SENSOR_DELAY_FASTEST   0最灵敏度
        //SENSOR_DELAY_GAME      1游戏的频率，够用
        //SENSOR_DELAY_NORMAL    3普通的频率，够一般看手机变动的时候使用
        //SENSOR_DELAY_UI        2对于UI一般的频率
        manager!!.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Only accelerometer, magnetic field, pressure and gyroscope events reach the callback.
     * Readings from any other registered sensor type are dropped silently.
     */
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> sensorCallBack.acceleratedCallBack(event)
            Sensor.TYPE_MAGNETIC_FIELD -> sensorCallBack.magneticFieldCallBack(event)
            Sensor.TYPE_PRESSURE -> sensorCallBack.pressureCallBack(event)
            Sensor.TYPE_GYROSCOPE -> sensorCallBack.gyroscopeCallBack(event)
        }
    }

    /**
     * Passing only the listener removes it from every sensor it was registered for in one call.
     */
    fun UnRegisterSensor() {
        if (manager != null) {
            manager!!.unregisterListener(this)
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(
        sensor: Sensor,
        accuracy: Int
    ) {
    }

    /**
     * Implementers must supply all four methods, even for sensor types they never register.
     */
    interface SensorCallBack {
        fun acceleratedCallBack(event: SensorEvent)
        fun magneticFieldCallBack(event: SensorEvent)
        fun pressureCallBack(event: SensorEvent)
        fun gyroscopeCallBack(event: SensorEvent)
    }
}
