/*
 * Holds the runner and lifecycle that every app test here uses, plus a polling helper. The
 * runner's companion is initialised once per JVM, when the runner class is first loaded. That
 * happens before any test creates the application, so the server addresses are already in the
 * system properties when the app reads them. AppLifecycle resets the app's statics after each
 * test. waitUntil drives the main looper while replies arrive from other threads.
 */
package com.alrilin.fishing_map_kotlin

import android.os.Looper
import backend.BackendServer
import backend.XmppNotices
import com.alrilin.fishing_map_kotlin.network.LoginSR
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.lang.reflect.Method

/**
 * Robolectric runner of the app's tests and of its start: before the first sandbox it starts the local
 * XMPP server (tools/xmpp.sh) and the replacement backend on loopback, and points the app's settings
 * (G_SERVER, G_OPENFIRE_SERVER/PORT) at them. The backend's classes stay outside the sandbox, so a test
 * reaches the same running server through BackendServer.instance.
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        const val XMPP_PORT = 15222

        init {
            // waitFor blocks until the script finishes. If it exits with a non-zero status, check
            // throws, class initialisation fails, and no test of this runner can run.
            check(ProcessBuilder("bash", "tools/xmpp.sh", "target/xmpp", "$XMPP_PORT").inheritIO().start().waitFor() == 0)
            System.setProperty("fishing.openfire.server", "localhost")
            System.setProperty("fishing.openfire.port", "$XMPP_PORT")
            // The URL below is built from server.port, so it carries the port the backend actually
            // listens on, whatever was passed to start.
            val server = BackendServer.start(0)
            server.notices = XmppNotices("localhost", XMPP_PORT)
            // This is set only after the server is up, because the URL needs the port.
            System.setProperty("fishing.server", "http://127.0.0.1:${server.port}")
        }
    }

    /**
     * Classes under the package backend are loaded outside Robolectric's instrumenting class
     * loader. Their statics are therefore shared by all sandboxes instead of existing once per
     * sandbox.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("backend")
            .build()

    /**
     * With this, AppLifecycle.afterTest runs after every test of this runner.
     */
    override fun getTestLifecycleClass() = AppLifecycle::class.java
}

/**
 * Each test starts as a fresh install: Robolectric makes a new Application per test, but the app keeps
 * its preferences (SpHelper.sp) and its user in statics, which would carry over to the next test.
 */
class AppLifecycle : DefaultTestLifecycle() {
    override fun afterTest(method: Method) {
        // Clearing the preferences and the in-memory login state makes the next test start logged
        // out, with no token.
        SpHelper.clear()
        GApplication.user = null
        LoginSR.loginInstance = null
        LoginSR.srList = mutableListOf()
    }
}

/** Runs the main looper until [done] holds: network replies arrive on other threads. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling before the check runs whatever is already posted. waitUntil { true } is therefore
        // a way to drain the main looper exactly once.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The deadline is checked after done(), so a condition that holds at the last round still
        // passes. A timeout throws IllegalStateException("timed out").
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives other threads time to post their replies before the next idle.
        Thread.sleep(20)
    }
}
