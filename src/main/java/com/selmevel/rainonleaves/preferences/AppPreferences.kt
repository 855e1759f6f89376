/*
 * Wraps a private SharedPreferences file named "appPrefs" with typed getters and setters for
 * String, Boolean, Long and Int values. Each setter stages one value on a shared editor and calls
 * apply, so the value is visible to reads at once while the disk write happens in the background.
 * The other preference classes each build their own instance over this same file.
 */
package com.selmevel.rainonleaves.preferences

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        "appPrefs", Context.MODE_PRIVATE
    )
    /**
     * The editor is created once and reused by every put, and each put calls apply right after its
     * single change.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()


    fun putString(keyString: String, keyValue: String) {
        editor.putString(keyString, keyValue)
        editor.apply()
    }

    fun putBoolean(keyString: String, value: Boolean) {
        editor.putBoolean(keyString, value)
        editor.apply()
    }

    fun getBoolean(keyString: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(keyString, defaultValue)
    }

    fun putLong(keyString: String, value: Long) {
        editor.putLong(keyString, value)
        editor.apply()
    }

    fun getLong(keyString: String, defaultValue: Long): Long {
        return prefs.getLong(keyString, defaultValue)
    }

    fun getInt(keyString: String, defaultValue: Int): Int {
        return prefs.getInt(keyString, defaultValue)
    }



    fun putInt(keyString: String, value: Int) {
        editor.putInt(keyString, value)
        editor.apply()
    }
}
