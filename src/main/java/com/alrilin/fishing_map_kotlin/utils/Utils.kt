/*
 * Stateless helpers used across the app: they format the gap between two dates as Chinese day,
 * hour and minute text, validate phone numbers and passwords, parse date-time strings whose date
 * separator varies, and read the current UI mode from the application instance. The three
 * millisecond constants are used only by the duration formatter.
 */
package com.alrilin.fishing_map_kotlin.utils

import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.TimeUtils
import com.alrilin.fishing_map_kotlin.GApplication
import java.util.Date
import java.util.regex.Pattern

object Utils {

    fun isEmpty(str: String?): Boolean {
        return str == null || str == ""
    }

    /**
     * Splits the millisecond gap into whole days, leftover hours and leftover minutes, and drops
     * the seconds. For example, a gap of 90,061,000 ms gives "1天1小时1分钟", while a 59-second gap
     * gives "0分钟", since leading zero units are left out.
     */
    fun getDatePoor(endDate: Date, nowDate: Date): String {
        val diff = endDate.time - nowDate.time
        // 计算差多少天
        val day = diff / MILLIS_PER_DAY
        // 计算差多少小时
        val hour = diff % MILLIS_PER_DAY / MILLIS_PER_HOUR
        // 计算差多少分钟
        val min = diff % MILLIS_PER_DAY % MILLIS_PER_HOUR / MILLIS_PER_MINUTE
        return if (day != 0L) {
            day.toString() + "天" + hour + "小时" + min + "分钟"
        } else if (hour != 0L) {
            hour.toString() + "小时" + min + "分钟"
        } else {
            min.toString() + "分钟"
        }
    }

    fun checkPhoneNum(num: String): Boolean {
        return if (num == "8888") {
            true
        } else RegexUtils.isMobileExact(num)
    }

    /**
     * 检验密码强度， 必须包含数字+字母，只能是数字和字母，长度至少 8 位
     *
     * @param str 检验字符串
     */
    fun isPassword(str: String): Boolean {
        var hasDigit = false
        var hasLetter = false
        for (i in 0 until str.length) {
            if (Character.isDigit(str[i])) {
                hasDigit = true
            } else if (Character.isLetter(str[i])) {
                hasLetter = true
            }
        }
        val regex = "^[a-zA-Z0-9]+$"
        val matches = Pattern.compile(regex).matcher(str).matches()
        // The password needs at least one digit, at least one letter, only ASCII letters and
        // digits, and a length of 8 or more, so "abc12345" passes while "abcdefgh" and "abc1234"
        // fail.
        return if (hasDigit && hasLetter && matches && str.length >= 8) {
            true
        } else {
            false
        }
    }

    private const val MILLIS_PER_DAY = (1000 * 24 * 60 * 60).toLong()
    private const val MILLIS_PER_HOUR = (1000 * 60 * 60).toLong()
    private const val MILLIS_PER_MINUTE = (1000 * 60).toLong()


    fun string2Date(str: String?): Date? {
        if (isEmpty(str)) return null
        if (str!!.length > 5) {
            // 第 5 个字符作为年月日之间的分隔符
            val sep = str[4]
            return TimeUtils.string2Date(str, "yyyy" + sep + "MM" + sep + "dd HH:mm:ss")
        }
        return null
    }


    fun isNight(): Boolean{
        return GApplication.instance. resources.configuration.uiMode == 33;
    }
}
