/*
 * Builds and then discards an AppPreferences, which opens the "appPrefs" file.
 */
package com.selmevel.rainonleaves.preferences

import android.content.Context

class PreferencesInitializer(private val context: Context) {
    init {
        AppPreferences(context)
    }
}
