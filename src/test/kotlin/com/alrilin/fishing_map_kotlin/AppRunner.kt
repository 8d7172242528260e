package com.alrilin.fishing_map_kotlin

import android.os.Looper
import backend.BackendServer
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner of the app's tests and of its start: before the first sandbox it starts the
 * replacement backend on loopback and points the app's G_SERVER setting at it. The backend's classes
 * stay outside the sandbox, so a test reaches the same running server through BackendServer.instance.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        init {
            val server = BackendServer.start(0)
            System.setProperty("fishing.server", "http://127.0.0.1:${server.port}")
        }
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()
}

/** Runs the main looper until [done] holds: network replies arrive on other threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
