/*
 * Stores whether notifications are enabled under the "notificationPrefs" key, and returns the
 * caller's default until the flag is first written.
 */
package com.selmevel.rainonleaves.preferences

import android.content.Context

class NotificationPrefs(private val context: Context) {
    private val prefs: AppPreferences = AppPreferences(context = context)


    fun isNotificationsEnabled(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("notificationPrefs", defaultValue)
    }

    fun setNotificationsEnabled(value: Boolean) {
        prefs.putBoolean("notificationPrefs", value)
    }
}
