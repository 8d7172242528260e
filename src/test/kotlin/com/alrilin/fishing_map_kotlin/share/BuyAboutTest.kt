/*
 * Opens About from the Me tab and checks that it shows the text the server supplies. The Me
 * fragment's views exist only after the tab is selected, and the About text arrives after the
 * screen starts, so each step waits for its view or text before acting.
 */
package com.alrilin.fishing_map_kotlin.share

import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.me.AboutActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class BuyAboutTest {
    @Test
    fun aboutShowsTheServersText() {
        loginNewUser()
        val main = startMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_me
        // The Me fragment creates its rows only after the tab switch, so the row is looked up once
        // it exists.
        waitUntil { main.findViewById<View>(R.id.fragment_me_about) != null }
        main.findViewById<View>(R.id.fragment_me_about).performClick()
        val text = launchStarted<AboutActivity>().findViewById<TextView>(R.id.activity_about_text)
        // The text is filled asynchronously; waiting for it to be non-empty avoids comparing
        // against a blank view.
        waitUntil { text.text.isNotEmpty() }
        assertEquals("钓点地图：记录钓点、渔获和地图标记，记录轨迹并分享给钓友。", text.text.toString())
    }
}
