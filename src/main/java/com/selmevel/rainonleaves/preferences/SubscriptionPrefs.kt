/*
 * Persists purchase tokens, subscription-type flags, a paused flag, download counters, and a saved
 * day and hour, each under a fixed key in the shared "appPrefs" file. Boolean getters take a
 * default from the caller, while the Int properties read -1 when nothing was stored, so -1 marks a
 * value never written. The extension properties in SubscriptionPrefsKt combine these flags into
 * overall status.
 */
package com.selmevel.rainonleaves.preferences

import android.content.Context

class SubscriptionPrefs(private val context: Context) {

    private val prefs: AppPreferences = AppPreferences(context = context)


    fun setMonthlyPurchaseToken(purchaseToken: String) {
        prefs.putString("monthlyPurchaseToken", purchaseToken)
    }

    /**
     * Backs the isSubsPaused extension, which passes false as the default.
     */
    fun getSubsPaused(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("isSubsPaused", defaultValue)
    }

    /**
     * Each Int property here reads -1 until first assigned, and assignment writes through putInt,
     * which applies at once.
     */
    var savedDay: Int
        get() = prefs.getInt("savedDay", -1)
        set(value) = prefs.putInt("savedDay", value)

    var savedHour: Int
        get() = prefs.getInt("savedHour", -1)
        set(value) = prefs.putInt("savedHour", value)

    fun setYearlyPurchaseToken(purchaseToken: String) {
        prefs.putString("yearlyPurchaseToken", purchaseToken)
    }

    fun isMonthlyInApp(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("monthlyInApp", defaultValue)
    }

    fun setMonthlyInApp(value: Boolean) {
        prefs.putBoolean("monthlyInApp", value)
    }


    var musicDownloadCount: Int
        get() = prefs.getInt("musicDownloadCount", -1)
        set(value) = prefs.putInt("musicDownloadCount", value)

    fun isOneTimeSubscribed(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("oneTimeSubscribed", defaultValue)
    }

    fun setOneTimeSubscribed(value: Boolean) {
        prefs.putBoolean("oneTimeSubscribed", value)
    }

    /**
     * Unlike the monthly, yearly and one-time flags, this flag feeds only removeAds and not
     * isSubscribed.
     */
    fun isRemoveAdsSubscription(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("removeAdsSubscription", defaultValue)
    }

    fun setRemoveAdsSubscription(value: Boolean) {
        prefs.putBoolean("removeAdsSubscription", value)
    }

    var audioDownloadCount: Int
        get() = prefs.getInt("audioDownloadCount", -1)
        set(value) = prefs.putInt("audioDownloadCount", value)

    fun isYearlyInApp(defaultValue: Boolean): Boolean {
        return prefs.getBoolean("yearlyInApp", defaultValue)
    }

    fun setYearlyInApp(value: Boolean) {
        prefs.putBoolean("yearlyInApp", value)
    }
}
