/*
 * Binds the main activity to SmackService and keeps the returned binder in a process-wide
 * singleton. initSmack runs the Smack Android initializer and then binds; binder stays null until
 * the system calls onServiceConnected.
 */
package com.alrilin.fishing_map_kotlin.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.service.SmackService
import org.jivesoftware.smack.android.AndroidSmackInitializer

object ExSmack {
    private const val TAG: String = "ExSmack"

    var serviceConnect = ServiceConnect()
    var binder: SmackService.SmackBinder? = null

    class ServiceConnect : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the service hands back a SmackBinder. onServiceDisconnected leaves
            // binder as it was.
            binder = service as SmackService.SmackBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    fun MainActivity.initSmack() {

        Log.i(TAG, "initSmack()")

        AndroidSmackInitializer.initialize(this)

        val intent = Intent(this, SmackService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running; the same serviceConnect object
        // is passed on every call.
        bindService(intent, serviceConnect, Context.BIND_AUTO_CREATE)
    }

}
