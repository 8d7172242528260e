/*
 * Shared helpers through which the tests drive the app as a user would. They register and log in
 * against the local backend, open screens, read what the app stored, follow the activities it
 * starts, answer its dialogs and tap views. Helpers that act on the UI end by draining the main
 * looper with waitUntil, so the next step sees their result. The activity-start helpers all read
 * one app-wide queue, which takeAllStarted empties.
 */
package com.alrilin.fishing_map_kotlin

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.alrilin.fishing_map_kotlin.network.ApiClient
import com.alrilin.fishing_map_kotlin.network.SR
import com.alrilin.fishing_map_kotlin.service.SmackService
import com.alrilin.fishing_map_kotlin.ui.center.BasePointActivity
import com.alrilin.fishing_map_kotlin.ui.login.LoginActivity
import com.alrilin.fishing_map_kotlin.utils.GMap
import com.alrilin.fishing_map_kotlin.utils.SpHelper
import com.alrilin.fishing_map_kotlin.utils.json.JsonUtil
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.UUID

/**
 * register stores this password, and login uses it by default, so a registered user can log in
 * without passing one.
 */
const val PASSWORD = "abc12345"

/** The application under test (Robolectric makes a new one for each test). */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * A mobile phone that no other test of this run uses. The count lives in the system properties: each
 * Robolectric sandbox (one per graphics mode) has its own statics, the backend serves them all.
 */
fun newPhone(): String =
    "139%08d".format(System.getProperties().compute("fishing.test.phones") { _, n -> (n as Int? ?: 0) + 1 })

/** Registers a user through the app's Api (setup only: the register job has its own test). */
fun register(phone: String = newPhone(), name: String = "钓友$phone"): String {
    // The user is created through the Api, not through the register screen. blockingFirst waits
    // for the reply and throws on a request error.
    val form = GMap<String, Any>().add("mobilePhone", phone).add("password", PASSWORD).add("name", name)
    ApiClient.instance.service.register(SR.getAllParm(form, true)).blockingFirst()
    return phone
}

/** Registers a user and logs in on the login screen, as the user does; returns the phone. */
fun loginNewUser(): String = register().also { login(it) }

/**
 * Drives LoginActivity with the given phone and password and waits until the screen has finished.
 */
fun login(phone: String, password: String = PASSWORD) {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.username).setText(phone)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<View>(R.id.login).performClick()
    // The first wait ends when G.G_X_TOKEN is stored or the screen finishes. The second requires
    // the screen to finish, so a refused login leaves it open and times out.
    waitUntil { SpHelper.find(G.G_X_TOKEN) || login.isFinishing }
    waitUntil { login.isFinishing }
}

/**
 * The session of [phone] times out and the stored password no longer holds: the next request's automatic
 * login is refused ("密码错误") until the password is stored again.
 */
fun refuseTheAutomaticLogin(phone: String) {
    // Both steps are needed: the expired session forces an automatic login, and the wrong stored
    // password makes it fail.
    BackendServer.expireTokens(phone)
    SpHelper.put("password", "wrong1234")
}

/** Setup only: a point of the logged-in user saved straight through Api.pointSave (optionally with one image). */
fun serverPoint(type: String, name: String, lon: String, lat: String, vararg more: Pair<String, Any>, image: ByteArray? = null): String {
    // The id names both the point and its image. The image part is sent under "<id>.jpg", the same
    // name its files entry gives.
    val id = UUID.randomUUID().toString()
    val files = if (image == null) emptyList() else listOf(mapOf("id" to UUID.randomUUID().toString(), "fileName" to "$id.jpg"))
    // Pairs in more are added last, so they override any of the fixed keys they repeat.
    val bo = mapOf("id" to id, "__status" to "add", "name" to name, "longitude" to lon, "latitude" to lat, "files" to files) + more
    val parts = mutableListOf(MultipartBody.Part.createFormData("data", JsonUtil.gson.toJson(mapOf("boData" to bo))))
    if (image != null) parts.add(MultipartBody.Part.createFormData("$id.jpg", "$id.jpg", image.toRequestBody()))
    // check throws IllegalStateException when the server reports no success.
    check(ApiClient.instance.service.pointSave(parts, type).blockingFirst().isSuccess)
    return id
}

/** What the app stored in its preferences under [key], as text (null when nothing is stored). */
fun sp(key: String): String? = if (SpHelper.find(key)) SpHelper.sp.all[key]?.toString() else null

/** A list of strings the app stored in its preferences under [key]. */
fun storedStrings(key: String): List<String> = SpHelper.get<MutableList<String>>(key, ArrayList())

/**
 * The latest activity start. Robolectric keeps one queue of started activities for the whole app (older
 * starts, such as the main screen after login, stay in it) and hands out the newest first.
 */
fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

/** Empties the queue of started activities; returns the starts it held, newest first. */
fun takeAllStarted(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/** Waits until the app starts a [T] (perhaps after a server reply); returns the latest such start, passing older ones over. */
inline fun <reified T : Activity> awaitStarted(): Intent {
    // The match is kept outside the lambda, because waitUntil returns nothing.
    var intent: Intent? = null
    waitUntil {
        // Each round empties the queue. Starts of other activities taken while waiting are
        // dropped, and because the newest comes first, firstOrNull picks the latest start of T.
        intent = takeAllStarted().firstOrNull { it.component?.className == T::class.java.name }
        intent != null
    }
    // waitUntil only returns once the intent is set, so the !! cannot fail here.
    return intent!!
}

/** Launches the [T] the app started last (see awaitStarted), as Android would. */
inline fun <reified T : Activity> launchStarted(): T = launch<T>(awaitStarted<T>()).get()

/** Launches the activity the intent names, as Android would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): ActivityController<T> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()

/** Hands the result [child] finished with back to [parent], which started it with [request]. */
fun returnResult(parent: Activity, request: Intent, child: Activity) =
    shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)

/**
 * Opens the main screen. Robolectric binds no service by itself: unless [smack] is given (a created
 * SmackService), MainActivity's bind gets a binder of a service that isn't running.
 */
fun startMain(smack: SmackService? = null): MainActivity = openMain(smack).get()

/** Opens the main screen as startMain does; its controller closes it again. */
fun openMain(smack: SmackService? = null): ActivityController<MainActivity> {
    // A created service's own binder is used when one is given. Otherwise a new binder stands for
    // a service that isn't running.
    val binder = smack?.onBind(Intent(app, SmackService::class.java)) ?: SmackService.SmackBinder()
    // Robolectric connects MainActivity's bindService to this binder.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SmackService::class.java), binder)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The main screen counts as ready once its home fragment has a view.
    waitUntil { main.get().homeFragment?.view != null }
    return main
}

/** Opens a point editor for a new point at the given place, as the map's long press does. */
fun <T : BasePointActivity> newPoint(cls: Class<T>, lon: String = "120.15", lat: String = "30.25"): ActivityController<T> {
    // The position is passed as string extras, as the screens read it.
    val intent = Intent(app, cls).putExtra("longitude", lon).putExtra("latitude", lat)
    // setup() takes the editor through create, start and resume before the wait below.
    val c = Robolectric.buildActivity(cls, intent).setup()
    // the empty name is filled from Api.geo; wait for it so it doesn't overwrite the typed name
    waitUntil { c.get().nameEditText.text.isNotEmpty() }
    return c
}

/** waitUntil that also runs the main looper's clock on by [step] each round (animations, delayed posts). */
fun waitUntilWithClock(step: Duration = Duration.ofMillis(100), done: () -> Boolean) = waitUntil {
    // idleFor advances the clock and runs every task that falls due on the way.
    shadowOf(Looper.getMainLooper()).idleFor(step)
    done()
}

/** The dialog shown last: Msg, OptionPicker and the XPopup stand-in all show android.app.AlertDialog. */
fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** The message of the dialog shown last, if it is still showing. */
fun shownMessage(): String? =
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

/** Presses the negative (cancel) button of the dialog shown last. */
fun cancelLatest() {
    // The dialog shown last is used, even if it has already been dismissed.
    latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    // Drains the looper so the button's handler and whatever it posts have run.
    waitUntil { true }
}

/** Presses the positive button of the dialog shown last. */
fun confirmLatest() {
    latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil { true }
}

/** Waits for the message dialog with [text] and confirms it. */
fun confirmMessage(text: String) {
    // The text must match exactly, and the dialog must still be showing.
    waitUntil { shownMessage() == text }
    confirmLatest()
}

/** Types [text] into the input dialog shown last and confirms it. */
fun typeAndConfirm(text: String) {
    (shadowOf(latestDialog()).view as EditText).setText(text)
    // The text is set before confirming, so the positive button's handler reads it.
    confirmLatest()
}

/** Picks entry [position] of the list dialog shown last; with a [title], first checks that the dialog has it. */
fun pickInLatestList(position: Int, title: String? = null) {
    // The title is checked before the click, so a wrong dialog fails instead of picking an entry.
    if (title != null) assertEquals(title, shadowOf(latestDialog()).title.toString())
    // clickOnItem runs the list dialog's item handler for that position.
    shadowOf(latestDialog()).clickOnItem(position)
    waitUntil { true }
}

/** The view of adapter position [position] of a list, once it is bound (the list laid out on a 1080x4000 screen). */
fun itemView(list: RecyclerView, position: Int): View {
    var view: View? = null
    waitUntil {
        // The list is measured and laid out explicitly at a fixed 1080x4000, so rows that fit are
        // bound even without a real window. A position below that height is never bound, and the
        // wait times out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Null until the row at that position has been bound.
        view = list.findViewHolderForAdapterPosition(position)?.itemView
        view != null
    }
    return view!!
}

/** The titles the rows of a list of layout_list_view_item show, in order. */
fun rowTitles(list: RecyclerView): List<String> =
    (0 until list.adapter!!.itemCount).map { itemView(list, it).findViewById<TextView>(R.id.layout_list_view_item_title).text.toString() }

/** Types [text] into the field [id] of the screen, replacing what it held. */
fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** A finger tap on a view: it is pressed while it is clicked (the app's switches act on pressed taps only). */
fun tap(view: View) {
    // The view stays pressed for the whole click, then is released before the looper runs.
    view.isPressed = true
    view.performClick()
    view.isPressed = false
    waitUntil { true }
}

/** A finger on the view at (x, y) for [holdMs], then lifted; the clock then runs past the double-tap timeout. */
private fun press(view: View, x: Float, y: Float, holdMs: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    // Both events share this down time, as a real gesture's events do.
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
    // The hold decides the gesture: 50 ms gives a tap, and 700 ms runs past the long-press
    // timeout.
    looper.idleFor(Duration.ofMillis(holdMs))
    view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    looper.idleFor(Duration.ofMillis(400))
}

/** A short finger tap on the view at (x, y). */
fun tap(view: View, x: Float, y: Float) = press(view, x, y, 50)

/** A finger held on the view at (x, y) past the long-press timeout. */
fun longPress(view: View, x: Float, y: Float) = press(view, x, y, 700)
