/*
 * Drives the splash screen, follows the activity it starts, and renders that activity's window
 * into an image file. Native graphics mode makes drawing the decor view produce real pixels.
 */
package com.alrilin.fishing_map_kotlin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start in its host, Robolectric (the README's start command; the suite doesn't run it): the
 * runner starts the XMPP server and the replacement backend, Robolectric creates GApplication from the
 * manifest and launches the launcher activity; the screen it routes to is printed and saved as a PNG.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        // Runs the main clock on by 200 ms so posts delayed that long are executed. The splash
        // screen's start must be queued by then, or nextStarted has nothing to hand to launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val activity = launch<Activity>(nextStarted()).get()
        // Drains the looper once more, so work posted by the new activity's setup is done before
        // it is drawn.
        waitUntil { true }
        println("The splash screen routed to ${activity.javaClass.name}")
        val window = activity.window.decorView
        // The decor view's laid-out size is used. A zero width or height would make createBitmap
        // throw IllegalArgumentException.
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved a picture of that window: ${file.path}")
    }
}
