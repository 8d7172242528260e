/*
 * Shows a launch screen, waits 100 ms on the main looper, then opens the login or main screen
 * depending on whether a login token is saved, and finishes itself.
 */
package com.alrilin.fishing_map_kotlin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.Utils

class SplashScreenActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        val handler = Handler(Looper.myLooper()!!)
        // 设置延时时间为100毫秒
        handler.postDelayed({
            // 在延时结束后执行的代码
            val spToken = if (SpHelper.find("X-Token")) SpHelper.sp.getString("X-Token", "") else ""
            // A missing or empty X-Token means no session, so LoginActivity opens; any non-empty
            // token goes straight to MainActivity without being checked here.
            startActivity(
                if (Utils.isEmpty(spToken))
                    Intent(GApplication.instance, LoginActivity::class.java)
                else
                    Intent(GApplication.instance, MainActivity::class.java)
            )
            finish() // 结束当前Activity，以便用户无法通过返回键返回到启动页面
        }, 100)
    }
}
