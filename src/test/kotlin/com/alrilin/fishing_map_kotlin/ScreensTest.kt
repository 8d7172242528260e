/*
 * A smoke test that each screen of the app can be created and shown for a logged-in user while the
 * main screen is open. A new user is registered and logged in first, and the main screen's center
 * and me tabs are visited. Then each listed activity is built in turn: some get a longitude and
 * latitude, and the password reset screen gets a phone and code.
 */
package com.alrilin.fishing_map_kotlin

import android.app.Activity
import android.content.Intent
import com.alrilin.fishing_map_kotlin.ui.base.ChooseActivity
import com.alrilin.fishing_map_kotlin.ui.base.ChooseTagsActivity
import com.alrilin.fishing_map_kotlin.ui.center.ChooseFishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointActivity
import com.alrilin.fishing_map_kotlin.ui.center.FishingPointInfoActivity
import com.alrilin.fishing_map_kotlin.ui.center.MapMarkerActivity
import com.alrilin.fishing_map_kotlin.ui.center.ShowPointInMapActivity
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackActivity
import com.alrilin.fishing_map_kotlin.ui.home.RecodeTrackHIListViewActivity
import com.alrilin.fishing_map_kotlin.ui.home.ShareToMobilePhoneActivity
import com.alrilin.fishing_map_kotlin.ui.im.MessageWithActivity
import com.alrilin.fishing_map_kotlin.ui.login.FindPasswordActivity
import com.alrilin.fishing_map_kotlin.ui.login.RegisterActivity
import com.alrilin.fishing_map_kotlin.ui.login.ResetPWDBySSMActivity
import com.alrilin.fishing_map_kotlin.ui.me.AboutActivity
import com.alrilin.fishing_map_kotlin.ui.me.AttritionBuyTableActivity
import com.alrilin.fishing_map_kotlin.ui.me.ChangedPasswordActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointInfoListActivity
import com.alrilin.fishing_map_kotlin.ui.me.FishingPointListActivity
import com.alrilin.fishing_map_kotlin.ui.me.MapMarkerListActivity
import com.alrilin.fishing_map_kotlin.ui.me.MeInfoActivity
import com.alrilin.fishing_map_kotlin.ui.me.MeSettingActivity
import com.alrilin.fishing_map_kotlin.ui.me.PointShareLogActivity
import com.alrilin.fishing_map_kotlin.ui.me.RecodeTrackShareLogActivity
import com.alrilin.fishing_map_kotlin.ui.me.SetCodeActivity
import com.alrilin.fishing_map_kotlin.ui.me.SuggestionActivity
import com.alrilin.fishing_map_kotlin.ui.me.UserHeadActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class ScreensTest {
    /**
     * extras are added as string extras. The activity is built from the intent and left open after
     * the check.
     */
    private fun open(cls: Class<out Activity>, vararg extras: Pair<String, String>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        // setup() drives the activity through create, start, post-create, resume and visible.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // Requests made during setup may reply on other threads. This drains what has been posted
        // so far.
        waitUntil { true }
        // The assertion message is the class's simple name, so a failure names the screen that did
        // not build a content view.
        assertNotNull(cls.simpleName, activity.window.decorView.findViewById(android.R.id.content))
    }

    @Test
    fun everyScreenOpens() {
        // The screens are opened with a logged-in session, which loginNewUser creates.
        loginNewUser()
        val main = startMain()
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Switching the tab makes the main screen load that tab's content.
        nav.selectedItemId = R.id.navigation_center
        // This waits until the fragment manager holds fragments before moving on to the next tab.
        waitUntil { main.supportFragmentManager.fragments.isNotEmpty() }
        nav.selectedItemId = R.id.navigation_me
        waitUntil { true }
        // These are passed with the spread operator, so each pair becomes one string extra.
        val at = arrayOf("longitude" to "120.1", "latitude" to "30.2")
        listOf(RegisterActivity::class.java, FindPasswordActivity::class.java, RecodeTrackActivity::class.java,
            RecodeTrackHIListViewActivity::class.java, ShareToMobilePhoneActivity::class.java,
            ChooseActivity::class.java, ChooseTagsActivity::class.java, MeInfoActivity::class.java,
            MeSettingActivity::class.java, UserHeadActivity::class.java, ChangedPasswordActivity::class.java,
            FishingPointListActivity::class.java, FishingPointInfoListActivity::class.java, MapMarkerListActivity::class.java,
            PointShareLogActivity::class.java, RecodeTrackShareLogActivity::class.java, SetCodeActivity::class.java,
            SuggestionActivity::class.java, AboutActivity::class.java, AttritionBuyTableActivity::class.java,
            MessageWithActivity::class.java).forEach { open(it) }
        listOf(FishingPointActivity::class.java, FishingPointInfoActivity::class.java, MapMarkerActivity::class.java,
            ShowPointInMapActivity::class.java, ChooseFishingPointActivity::class.java).forEach { open(it, *at) }
        open(ResetPWDBySSMActivity::class.java, "mobilePhone" to "13900000000", "code" to "x")
    }
}
