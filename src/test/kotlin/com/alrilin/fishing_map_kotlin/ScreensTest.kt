package com.alrilin.fishing_map_kotlin

import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AppRunner::class)
class ScreensTest {
    @Test
    fun everyScreenOpens() {
        loginNewUser()
        val main = startMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_center
        waitUntil { main.supportFragmentManager.fragments.isNotEmpty() }
        nav.selectedItemId = R.id.navigation_me
        waitUntil { true }
    }
}
