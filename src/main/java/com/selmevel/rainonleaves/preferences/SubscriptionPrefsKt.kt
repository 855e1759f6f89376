/*
 * Derives status with false defaults: monthly, yearly or one-time means subscribed, and removeAds
 * also accepts the remove-ads flag.
 */
package com.selmevel.rainonleaves.preferences

val SubscriptionPrefs.isSubsPaused: Boolean
    get() = getSubsPaused(false)

val SubscriptionPrefs.isSubscribed: Boolean
    get() = isMonthlyInApp(false) || isYearlyInApp(false) || isOneTimeSubscribed(false)

val SubscriptionPrefs.removeAds: Boolean
    get() = isMonthlyInApp(false) || isYearlyInApp(false) || isOneTimeSubscribed(false) || isRemoveAdsSubscription(false)
