package com.selmevel.rainonleaves.immersive

import android.view.View
import android.view.Window

/**
 * Handles immersive fullscreen mode.
 */
class FullscreenController(private var window: Window) {
    /**
     * Hides the status bar only; HIDE_NAVIGATION isn't set, so the navigation bar stays visible.
     * LAYOUT_STABLE isn't set either: with it, AppCompat hides the action bar along with the status bar.
     */
    fun enterImmersiveMode() {
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
