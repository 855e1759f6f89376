/*
 * Saves the timer's paused time as a Long under "timeWhenPaused", plus a "timerPrefsSaved" flag.
 * Both return the caller's default until they are first written.
 */
package com.selmevel.rainonleaves.preferences

import android.content.Context

class TimerPrefs(private val context: Context) {
    private val prefs = AppPreferences(context = context)

    fun getTimeWhenPaused(defaultValue: Long): Long {
        return prefs.getLong("timeWhenPaused", defaultValue)
    }

    fun setTimeWhenPaused(value: Long) {
        prefs.putLong("timeWhenPaused", value)
    }

    fun isTimerPrefsSaved(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("timerPrefsSaved", defaultValue)
    }

    fun setTimerPrefsSaved(value: Boolean) {
        prefs.putBoolean("timerPrefsSaved", value)
    }
}
