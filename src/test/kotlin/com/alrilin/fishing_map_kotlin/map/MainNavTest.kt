/*
 * Tests two behaviours of the main screen's navigation: leaving the app with back needs two
 * presses within two seconds, and switching tabs hides and shows the same fragment instances
 * instead of rebuilding them. back sends a full key press, down then up, so that the activity
 * handles it as one back press. The tab test leaves some state on the home tab before switching
 * away, and checks that it is still there when it comes back.
 */
package com.alrilin.fishing_map_kotlin.map

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.startMain
import com.alrilin.fishing_map_kotlin.ui.home.HomeFragment
import com.alrilin.fishing_map_kotlin.ui.me.MeFragment
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class MainNavTest {

    private fun back(main: MainActivity) {
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        waitUntil { true }
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        loginNewUser()
        val main = startMain()
        val toasts = ShadowToast.shownToastCount()
        back(main)
        // ToastUtils shows its text in its own toast view
        assertEquals("再按一次退出APP", ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString())
        // The toast count is compared with the count from before the test, so toasts shown earlier
        // do not matter.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        // 2,100 ms passes the two-second window, so the next press counts as a fresh first press.
        Thread.sleep(2100)                  // onBackPressed reads the wall clock
        back(main)                          // too late: warns again
        assertFalse(main.isFinishing)
        assertEquals(toasts + 2, ShadowToast.shownToastCount())
        // The press just before also resets the window, so this press comes well within 2 s of it
        // and closes the activity.
        back(main)                          // within 2 s of the last one
        assertTrue(main.isFinishing)
    }

    @Test
    fun tabsKeepTheirFragments() {
        loginNewUser()
        val main = startMain()
        val home = main.homeFragment!!
        val view = home.requireView()
        // Taps the tab's view in the bottom bar, so the same click handling as for a user runs.
        val tab = { id: Int ->
            main.navView.findViewById<View>(id).performClick()
            waitUntil { true }
        }
        val tabFragments = { home.parentFragmentManager.fragments }
        val settings = { main.menu.findItem(R.id.main_menu_me_setting).isVisible }
        // Opening the ruler gives the home tab some state, which is expected to survive the switch
        // to another tab and back.
        home.root.findViewById<View>(R.id.home_map_ruler).performClick()   // some state of the home tab

        tab(R.id.navigation_me)
        // The title and the visibility of the settings menu item follow the selected tab.
        assertEquals("我的", main.titleText.text.toString())
        assertTrue(settings())
        assertTrue(home.isHidden)
        val me = tabFragments().single { it is MeFragment }
        assertFalse(me.isHidden)

        tab(R.id.navigation_home)
        assertEquals("地图", main.titleText.text.toString())
        assertFalse(settings())
        // The home tab comes back as the same fragment instance, with the same root view; the me
        // fragment is only hidden.
        assertSame(home, tabFragments().single { it is HomeFragment })
        assertSame(home, main.homeFragment)
        assertFalse(home.isHidden)
        assertTrue(me.isHidden)
        assertSame(view, home.requireView())
        // The toolbar is still visible after switching back, which shows that the home tab's state
        // was kept.
        assertEquals(View.VISIBLE, home.root.findViewById<View>(R.id.point_line_polygon_toolbar).visibility)

        // Selecting the current tab again must leave exactly one fragment of each kind, the same
        // instances as before.
        tab(R.id.navigation_home)           // re-selected: nothing is rebuilt
        assertSame(home, tabFragments().single { it is HomeFragment })
        assertSame(me, tabFragments().single { it is MeFragment })
    }
}
