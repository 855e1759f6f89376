/*
 * Connects a Play Billing client when initialize() is called and, once setup reports OK, rebuilds
 * the entitlement flags and purchase tokens kept in SubscriptionPrefs from the purchases Play
 * returns. Subscriptions are queried first. The one-time product query starts only inside that
 * callback, so the two rounds of writes happen in order. All four flags are reset to false before
 * scanning, and each is set true only for a purchase in the PURCHASED state. When the activity is
 * a SubscriptionActivity, that activity is given both listener roles, so this object's callbacks
 * and purchase check do not run.
 */
package com.selmevel.rainonleaves.ui.subscription

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs

class SubscriptionBilling(private val activity: Activity) :
    PurchasesUpdatedListener, BillingClientStateListener {

    private lateinit var billingClient: BillingClient

    lateinit var subscriptionsPreferences: SubscriptionPrefs

    /**
     * Assigns both lateinit fields; anything that reads billingClient or subscriptionsPreferences
     * needs this to have run first.
     */
    fun initialize() {
        setupBillingClient()
        subscriptionsPreferences = SubscriptionPrefs(activity)
    }

    //    Initial SetUp
    private fun setupBillingClient() {
        // A SubscriptionActivity receives setup and purchase-update callbacks itself; only other
        // activities route them to the overrides below.
        if (activity is SubscriptionActivity) {
            billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(activity)
                .build()
            billingClient.startConnection(activity)
        } else {
            billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build()
            billingClient.startConnection(this)
        }

    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any non-OK setup result skips the check, so the stored flags keep their previous values.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            checkPurchases()
        }
    }

    private fun checkPurchases() {
        try {
            // Returns without touching preferences when the client is not connected.
            if (!billingClient.isReady)
                return
            billingClient.queryPurchasesAsync("subs") { billingResult, list ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("checkPurchase", "Purchase Result")
                    // Clearing first means an entitlement missing from the result ends up false;
                    // for example, a yearly plan that is no longer returned leaves its flag false
                    // after this pass.
                    subscriptionsPreferences.setMonthlyInApp(false)
                    subscriptionsPreferences.setYearlyInApp(false)
                    subscriptionsPreferences.setOneTimeSubscribed(false)
                    subscriptionsPreferences.setRemoveAdsSubscription(false)
                    for (purchase in list) {
                        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                            continue
                        // Every SKU of a purchase is matched. If both the monthly and yearly SKUs
                        // are found, both InApp flags become true and the tokens reflect whichever
                        // matched last.
                        for (sku in purchase.skus) {
                            when (sku) {
                                "com.relaxsoul.oceansounds.monthlysubs" -> {
                                    subscriptionsPreferences.setMonthlyPurchaseToken(purchase.purchaseToken)
                                    subscriptionsPreferences.setYearlyPurchaseToken("")
                                    subscriptionsPreferences.setMonthlyInApp(true)
                                }
                                "com.relaxsoul.oceansounds.yearlysubs" -> {
                                    subscriptionsPreferences.setMonthlyPurchaseToken("")
                                    subscriptionsPreferences.setYearlyPurchaseToken(purchase.purchaseToken)
                                    subscriptionsPreferences.setYearlyInApp(true)
                                }
                            }
                        }
                    }

                    //    check InApp
                    billingClient.queryPurchasesAsync("inapp") { billingResult, list ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Runs only after the subscription query succeeded. The one-time and
                            // remove-ads flags were already cleared above, so they stay false if
                            // this query fails.
                            for (purchase in list) {
                                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
                                    continue
                                for (sku in purchase.skus) {
                                    // The one-time purchase overwrites both subscription tokens
                                    // but leaves the monthly and yearly flags as the first query
                                    // set them.
                                    if (sku == "com.relaxsoul.onetimebuy") {
                                        subscriptionsPreferences.setMonthlyPurchaseToken("")
                                        subscriptionsPreferences.setYearlyPurchaseToken("")
                                        subscriptionsPreferences.setOneTimeSubscribed(true)
                                    }
                                    if (sku == "com.relaxsoul.brainwaves.removeads") {
                                        subscriptionsPreferences.setRemoveAdsSubscription(true)
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions raised while starting the queries are logged here instead of propagating
            // to the caller.
            Log.e("checkPurchase", e.message!!)
        }
    }

    override fun onBillingServiceDisconnected() {
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
    }
}
