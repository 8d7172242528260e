/*
 * Checks that, with no token stored, the splash screen sends the user to LoginActivity.
 * AppLifecycle clears the preferences after each test, so a login from an earlier test cannot make
 * the token present.
 */
package com.alrilin.fishing_map_kotlin

import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(AppRunner::class)
class SplashTest {
    @Test
    fun splashRoutesToLoginWithoutToken() {
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // nextStarted hands out the newest start, so the login screen must be the last activity
        // started.
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
    }
}
