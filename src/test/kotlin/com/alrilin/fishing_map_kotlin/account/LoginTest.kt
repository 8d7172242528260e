/*
 * Drives the account flows through real activities under Robolectric: registering, logging in with
 * a wrong and then a right password, automatic re-login when the session has expired, being pushed
 * out by a login on another device, and logging out. Each test builds a screen, types into its
 * fields by view id and taps its buttons. It then waits for or confirms a shown message, because
 * the requests answer asynchronously. Outcomes are read back through sp and GApplication.user.
 * Tests that need an account start with register or loginNewUser, so the server already knows the
 * phone before any screen opens.
 */
package com.alrilin.fishing_map_kotlin.account

import android.content.Intent
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.GApplication
import com.alrilin.fishing_map_kotlin.MainActivity
import com.alrilin.fishing_map_kotlin.PASSWORD
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmMessage
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.login
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.newPhone
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.refuseTheAutomaticLogin
import com.alrilin.fishing_map_kotlin.register
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.sp
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.type
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.ui.login.RegisterActivity
import com.alrilin.fishing_map_kotlin.ui.me.MeInfoActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class LoginTest {

    @Test
    fun registerOnTheRegisterScreenThenLogIn() {
        val phone = newPhone()
        // The login screen's register button only starts RegisterActivity, so the test takes that
        // started activity rather than building one itself.
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(loginScreen.findViewById(R.id.register))
        val screen = launchStarted<RegisterActivity>()
        screen.type(R.id.activity_register_mobilephone, phone)
        screen.type(R.id.activity_register_username, "老钓友")
        screen.type(R.id.activity_register_pw1, PASSWORD)
        screen.type(R.id.activity_register_pw2, PASSWORD)
        tap(screen.findViewById(R.id.activity_register_done))
        // Success is confirmed before checking isFinishing, because the register screen closes
        // itself only after the request has succeeded.
        confirmMessage("用户注册成功")
        assertTrue(screen.isFinishing)

        // Logging in afterwards proves that the name typed at registration is the one the server
        // returns for the user.
        login(phone)
        assertEquals("老钓友", GApplication.user!!.name)
    }

    @Test
    fun loginStoresTokenAndUserAndOpensMain() {
        val phone = register()
        // The token is taken before the attempts, so that the failed attempt can be shown to leave
        // it unchanged.
        val before = sp("X-Token")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        screen.type(R.id.username, phone)
        screen.type(R.id.password, "wrong1234")
        tap(screen.findViewById(R.id.login))
        waitUntil { shownMessage() == "密码错误" }
        assertEquals(before, sp("X-Token"))
        // The wrong password keeps the login screen open for another try.
        assertFalse(screen.isFinishing)

        screen.type(R.id.password, PASSWORD)
        tap(screen.findViewById(R.id.login))
        waitUntil { screen.isFinishing }
        assertNotEquals(before, sp("X-Token"))
        // The stored user data must mention the phone, and the in-memory user must carry the same
        // number.
        assertTrue(sp("user")!!.contains(phone))
        assertEquals(phone, GApplication.user!!.mobilePhone)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun expiredTokenLogsInAgainAndReplaysTheRequest() {
        val phone = loginNewUser()
        // The old token is kept so that a successful replay can be told apart by a changed token.
        val oldToken = sp("X-Token")
        val screen = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        screen.type(R.id.activity_me_info_username, "新名字")
        refuseTheAutomaticLogin(phone) // once: the waiting request gets the error
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        // When the automatic login fails, the wrong-password message reaches the save request that
        // was waiting, and no new token is stored.
        confirmMessage("密码错误")
        assertEquals(oldToken, sp("X-Token"))

        SpHelper.put("password", PASSWORD) // then it runs again and the request is answered
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        confirmMessage("更新成功")
        assertNotEquals(oldToken, sp("X-Token"))
        assertEquals("新名字", GApplication.user!!.name)
    }

    @Test
    fun loginOnAnotherDeviceLogsThisOneOut() {
        val phone = loginNewUser()
        // A login body for the same account but with a different AppIDKey and device name, marking
        // it as a second device.
        val otherDevice = GMap<String, Any>().add("mobilePhone", phone).add("password", PASSWORD).add("autoLogin", false)
            .add("AppIDKey", "another-device").add("deviceName", "other phone").add("deviceVer", "14")
        // blockingFirst waits on the test thread for the server's answer, so the other device is
        // logged in before this device sends anything.
        assertTrue(ApiClient.instance.service.login(SR.getAllParm(otherDevice, true)).blockingFirst().isSuccess)

        val screen = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        // Any authenticated call from this device now finds its session taken over; the test waits
        // until the X-Token entry is removed.
        shadowOf(screen).clickMenuItem(R.id.menu_save)
        waitUntil { !SpHelper.find("X-Token") }
        assertLoggedOutToLoginScreen()
    }

    @Test
    fun logoutReturnsToTheLoginScreen() {
        val phone = loginNewUser()
        val screen = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        tap(screen.findViewById(R.id.activity_me_info_logout))
        waitUntil { screen.isFinishing }
        val next = assertLoggedOutToLoginScreen()
        // The login screen opened from that intent already has the phone in its username field, so
        // the user only retypes the password.
        assertEquals(phone, launch<LoginActivity>(next).get().username.text.toString())
    }

    /**
     * Shared check for a logout: the password, user and X-Token entries are gone, no user is held
     * in memory, and LoginActivity was started with NEW_TASK or CLEAR_TASK, which leaves no
     * earlier screen to go back to. It returns that intent so that callers can launch the login
     * screen from it.
     */
    private fun assertLoggedOutToLoginScreen(): Intent {
        assertNull(sp("password"))
        assertNull(sp("user"))
        assertNull(sp("X-Token"))
        assertNull(GApplication.user)
        val next = nextStarted()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        return next
    }
}
