/*
 * Runs the app's start under Robolectric and reports where it ends: the dashboard's class name,
 * its on-screen texts, and its decor view drawn to a PNG.
 */
package com.selmevel.rainonleaves

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start outside the tests (README): SplashActivity with the stubs' sample data until the
 * dashboard shows; prints the activity on screen and its visible texts, and draws its window to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val dashboard = AppFlow.start().get()
        val window = dashboard.window.decorView
        println("On screen: ${dashboard.javaClass.name}")
        AppFlow.visibleTexts(window, onScreen = true).forEach { println("  $it") }
        // createBitmap throws if the decor view's width or height is zero, so the window must
        // already be laid out here.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window drawn to target/start.png")
    }
}
