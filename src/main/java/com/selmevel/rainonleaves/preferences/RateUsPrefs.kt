/*
 * Keeps a rate-us popup counter under "rateUsPopupCount"; the set and reset methods both overwrite
 * it with the given value.
 */
package com.selmevel.rainonleaves.preferences

import android.app.Activity

class RateUsPrefs(activity: Activity) {
    private val prefs: AppPreferences = AppPreferences(activity)
    fun getRateUsPopupCount(defaultValue: Int): Int {
        return prefs.getInt("rateUsPopupCount", defaultValue)
    }

    fun setRateUsPopupCount(value: Int) {
        prefs.putInt("rateUsPopupCount", value)
    }


    fun resetRateUsPopupCount(value: Int) {
        prefs.putInt("rateUsPopupCount", value)
    }

    /**
     * Reads with a default of 0 and writes that plus one, so a counter that was never set becomes
     * 1.
     */
    fun incrementRateUsPopupCount() {
        val count: Int = getRateUsPopupCount(0) + 1
        prefs.putInt("rateUsPopupCount", count)
    }
}
