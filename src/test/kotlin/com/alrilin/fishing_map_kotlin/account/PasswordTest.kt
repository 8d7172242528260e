/*
 * Covers resetting a forgotten password with an SMS code and changing it from the profile screen.
 * printedDuring captures standard output while a request runs, which lets the test read the code
 * the server prints. assertLogsInWith accepts a new password only if logging in with it replaces
 * the stored token. The change test also expires the server-side tokens, so that the next save has
 * to log in again automatically with the new password.
 */
package com.alrilin.fishing_map_kotlin.account

import android.widget.Button
import backend.BackendServer
import com.alrilin.fishing_map_kotlin.AppRunner
import com.alrilin.fishing_map_kotlin.PASSWORD
import com.alrilin.fishing_map_kotlin.R
import com.alrilin.fishing_map_kotlin.confirmMessage
import com.alrilin.fishing_map_kotlin.launch
import com.alrilin.fishing_map_kotlin.launchStarted
import com.alrilin.fishing_map_kotlin.login
import com.alrilin.fishing_map_kotlin.loginNewUser
import com.alrilin.fishing_map_kotlin.nextStarted
import com.alrilin.fishing_map_kotlin.register
import com.alrilin.fishing_map_kotlin.shownMessage
import com.alrilin.fishing_map_kotlin.sp
import com.alrilin.fishing_map_kotlin.tap
import com.alrilin.fishing_map_kotlin.type
import com.alrilin.fishing_map_kotlin.ui.login.FindPasswordActivity
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.ui.login.ResetPWDBySSMActivity
import com.alrilin.fishing_map_kotlin.ui.me.ChangedPasswordActivity
import com.alrilin.fishing_map_kotlin.ui.me.MeInfoActivity
import com.alrilin.fishing_map_kotlin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

/** Runs [action] while copying System.out into the returned text (the server prints its SMS there). */
internal fun printedDuring(action: () -> Unit): String {
    // Each byte goes first to the original stream and then into copy under its lock. Writes may
    // come from another thread while the test thread reads, so both sides use that lock.
    val copy = ByteArrayOutputStream()
    val out = System.out
    // The second PrintStream argument turns on auto-flush, so printed lines reach the console as
    // they are written.
    System.setOut(PrintStream(object : OutputStream() {
        override fun write(b: Int) {
            out.write(b)
            synchronized(copy) { copy.write(b) }
        }
    }, true))
    try {
        action()
    } finally {
        // Restoring in finally puts the console back even when the action or its wait throws.
        System.setOut(out)
    }
    // Every captured byte is decoded together as UTF-8, so multi-byte characters split across
    // separate write calls still come out whole.
    return synchronized(copy) { copy.toString("UTF-8") }
}

/** Logging in with the new password gets a new token. */
private fun assertLogsInWith(phone: String, password: String) {
    // The token from before is compared afterwards; an unchanged token means the login with the
    // new password did not go through.
    val before = sp("X-Token")
    login(phone, password)
    assertNotEquals(before, sp("X-Token"))
}

@RunWith(AppRunner::class)
class PasswordTest {

    @Test
    fun findPasswordBySmsCodeAndSetANewOne() {
        val phone = register()
        val loginScreen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tap(loginScreen.findViewById(R.id.findpassword))
        val screen = launchStarted<FindPasswordActivity>()
        screen.type(R.id.activity_find_password_mobilephone, phone)
        val button = screen.findViewById<Button>(R.id.activity_find_password_send_ssm_code)
        val printed = printedDuring {
            // The click and the wait both happen inside the capture, so the SMS printed while the
            // request is handled falls in the returned text.
            button.performClick()
            waitUntil { shownMessage() == "验证码已发送" }
        }
        // After sending, the button stays disabled and shows a countdown that starts with "已发送(".
        assertFalse(button.isEnabled)
        assertTrue(button.text.toString(), button.text.startsWith("已发送("))
        // Reads the digits after "SMS to <phone>: ". If the line is missing, !! makes the test
        // fail at this point.
        val code = Regex("SMS to $phone: (\\d+)").find(printed)!!.groupValues[1]

        screen.type(R.id.activity_find_password_ssm_code, code)
        tap(screen.findViewById(R.id.activity_find_password_done_ssm_code))
        waitUntil { screen.isFinishing }
        val next = nextStarted()
        // The verified phone travels to the reset screen as the mobilePhone extra of the next
        // started intent.
        assertEquals(phone, next.getStringExtra("mobilePhone"))
        val reset = launch<ResetPWDBySSMActivity>(next).get()
        reset.type(R.id.activity_reset_password_pwd1, "reset9876")
        reset.type(R.id.activity_reset_password_pwd2, "reset9876")
        tap(reset.findViewById(R.id.activity_reset_password_done))
        confirmMessage("设置密码成功")
        assertTrue(reset.isFinishing)

        assertLogsInWith(phone, "reset9876")
    }

    @Test
    fun changePasswordFromTheProfileScreen() {
        val phone = loginNewUser()
        val info = Robolectric.buildActivity(MeInfoActivity::class.java).setup().get()
        tap(info.findViewById(R.id.activity_me_info_modify_password))
        val screen = launchStarted<ChangedPasswordActivity>()
        screen.type(R.id.activity_changed_password_pw, "notMine123")
        screen.type(R.id.activity_changed_password_pw1, "change5678")
        screen.type(R.id.activity_changed_password_pw2, "change5678")
        tap(screen.findViewById(R.id.activity_changed_password_done))
        // A wrong current password is rejected, and the screen stays open.
        waitUntil { shownMessage() == "原密码错误" }
        assertFalse(screen.isFinishing)

        screen.type(R.id.activity_changed_password_pw, PASSWORD)
        tap(screen.findViewById(R.id.activity_changed_password_done))
        confirmMessage("密码修改成功")
        assertTrue(screen.isFinishing)
        BackendServer.expireTokens(phone) // the automatic login after a session timeout uses the new password
        // Saving the profile needs a session; with the tokens expired, it only succeeds if the
        // automatic login uses the new password.
        shadowOf(info).clickMenuItem(R.id.menu_save)
        confirmMessage("更新成功")

        assertLogsInWith(phone, "change5678")
    }
}
