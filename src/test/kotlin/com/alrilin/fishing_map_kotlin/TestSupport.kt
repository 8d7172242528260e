package com.alrilin.fishing_map_kotlin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.service.SmackService
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val PASSWORD = "abc12345"

/**
 * A mobile phone that no other test of this run uses. The count lives in the system properties: each
 * Robolectric sandbox (one per graphics mode) has its own statics, the backend serves them all.
 */
fun newPhone(): String =
    "139%08d".format(System.getProperties().compute("fishing.test.phones") { _, n -> (n as Int? ?: 0) + 1 })

/** Registers a user through the app's Api (setup only: the register job has its own test). */
fun register(phone: String = newPhone(), name: String = "钓友$phone"): String {
    val form = GMap<String, Any>().add("mobilePhone", phone).add("password", PASSWORD).add("name", name)
    ApiClient.instance.service.register(SR.getAllParm(form, true)).blockingFirst()
    return phone
}

/** Registers a user and logs in on the login screen, as the user does; returns the phone. */
fun loginNewUser(): String = register().also { login(it) }

fun login(phone: String, password: String = PASSWORD) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username).setText(phone)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<View>(R.id.login).performClick()
    waitUntil { SpHelper.find(G.G_X_TOKEN) || login.isFinishing }
    waitUntil { login.isFinishing }
}

/** The activity that the app started last (from an activity or the application). */
fun nextStarted(from: Activity? = null): Intent =
    (if (from != null) shadowOf(from).nextStartedActivity else null)
        ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Launches the activity the intent names, as Android would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

/**
 * Opens the main screen. Robolectric binds no service by itself: unless [smack] is given (a created
 * SmackService), MainActivity's bind gets a binder of a service that isn't running.
 */
fun startMain(smack: SmackService? = null): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val binder = smack?.onBind(Intent(app, SmackService::class.java)) ?: SmackService.SmackBinder()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SmackService::class.java), binder)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil { main.homeFragment?.view != null }
    return main
}

/** The activity that the app started last from its application context (earlier starts are dropped). */
fun lastStartedFromApp(): Intent? =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.lastOrNull()
