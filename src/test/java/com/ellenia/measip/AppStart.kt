/*
 * Launches the activity that the manifest declares as launcher under Robolectric with native
 * graphics, after Host.prepare has granted permissions, enabled Bluetooth and paired the
 * instrument. It then draws the window's decor view into an ARGB bitmap and writes it as a PNG to
 * target/start.png. The activity class is resolved by name from the launch intent, so the test
 * follows whichever activity the manifest declares.
 */
package com.ellenia.measip

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the manifest's launcher activity in Robolectric, the app's host here, with
 * the instrument stand-in paired, and saves what it shows to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java), launch)
            .setup().get()
        // A single idle pass runs the work posted to the main looper before drawing; the condition
        // is true at once, so it never waits.
        Host.idleUntil { true }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MEAS IP started: " + activity.title + ", screen saved to target/start.png")
    }
}
