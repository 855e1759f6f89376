/*
 * Runs a purchase screen that offers monthly and yearly subscriptions, a lifetime purchase and ad
 * removal through the Play Billing client. onCreate builds and connects the client. Once setup
 * succeeds, onBillingSetupFinished queries product details, and onSkuDetailsResponse writes the
 * localized prices onto the buttons and then calls restorePurchases to restyle buttons for
 * products already owned. A button tap queries that single product and launches the billing flow.
 * The result comes back to onPurchasesUpdated, which restyles the buttons and acknowledges new
 * purchases, and each successful acknowledgement records an entitlement flag in SubscriptionPrefs.
 */
package com.selmevel.rainonleaves.ui.subscription

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.ui.ROLActivity

/**
 * The activity is its own listener for purchase updates, connection state and SKU detail
 * responses, so every billing callback arrives in one of its overrides.
 */
class SubscriptionActivity : ROLActivity(), PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    /**
     * Assigned in onCreate before any click listener is attached, and ended in onDestroy.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Created on first use, which happens in applyPurchaseEntitlements when an acknowledgement
     * succeeds.
     */
    private val prefsStore by lazy { SubscriptionPrefs(this) }
    private val billingManager by lazy { SubscriptionBilling(this) }
    /**
     * Holds the formatted price label built in onSkuDetailsResponse, for example "MONTHLY\n " plus
     * the store price plus "/month".
     */
    private var monthlyPriceText = ""
    private var yearlyPriceText = ""
    /**
     * Stays empty until a monthly or yearly button is tapped, then holds "monthlyRequired" or
     * "yearlyRequired" so an already-owned response in onPurchasesUpdated knows which button to
     * mark.
     */
    private var requiredPlan = ""

    override fun setup() {
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Nothing reconnects after a disconnect, so later queries depend on the connection opened in
     * onCreate.
     */
    override fun onBillingServiceDisconnected() {}

    /**
     * Marks the monthly button as availed and bold, sets the yearly button to normal, and points
     * the yearly button at a yearly purchase.
     */
    private fun getAppSubscription() {
        findViewById<Button>(R.id.btnMonthlySubscriptions).text = getString(com.relaxsoul.oceansounds.R.string.MonthlySubscriptionAvailed)
        makeBold(findViewById(R.id.btnMonthlySubscriptions))
        makeNormal(findViewById(R.id.btnYearlySubscriptions))
        findViewById<Button>(R.id.btnYearlySubscriptions).setOnClickListener {
            launchYearlyPurchase()
        }
    }

    /**
     * Mirrors getAppSubscription for the yearly plan. The yearly button becomes availed and bold,
     * and the monthly button stays tappable so the user can switch plans.
     */
    private fun applyImmersiveMode() {
        findViewById<Button>(R.id.btnYearlySubscriptions).text =
            getString(com.relaxsoul.oceansounds.R.string.YearlySubscriptionAvailed)
        makeBold(findViewById(R.id.btnYearlySubscriptions))
        makeNormal(findViewById(R.id.btnMonthlySubscriptions))
        findViewById<Button>(R.id.btnMonthlySubscriptions).setOnClickListener {
            launchMonthlyPurchase()
        }
    }

    /**
     * Each launch method asks for the details of exactly one product ID and then opens the Play
     * purchase sheet. The outcome is delivered to onPurchasesUpdated, not to this method.
     */
    private fun launchMonthlyPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.oceansounds.monthlysubs")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType("subs")
        // A response code of 0 is the billing library's OK code. For any other code nothing is
        // shown to the user.
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result!!.responseCode == 0) {
                val flowParams = BillingFlowParams.newBuilder()
                // Index 0 is taken because the request named only one product.
                flowParams.setSkuDetails(skuDetailsList!![0])
                billingClient.launchBillingFlow(this@SubscriptionActivity, flowParams.build())
            }
        }
    }

    /**
     * Differs from the subscription launchers only in product ID and in the type "inapp", which
     * marks a non-subscription product.
     */
    private fun launchOneTimePurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.onetimebuy")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType("inapp")
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result!!.responseCode == 0) {
                val flowParams = BillingFlowParams.newBuilder()
                flowParams.setSkuDetails(skuDetailsList!![0])
                billingClient.launchBillingFlow(this@SubscriptionActivity, flowParams.build())
            }
        }
    }

    /**
     * Same flow as launchOneTimePurchase, but for the remove-ads product ID.
     */
    private fun launchRemoveAdsPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.brainwaves.removeads")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType("inapp")
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result!!.responseCode == 0) {
                val flowParams = BillingFlowParams.newBuilder()
                flowParams.setSkuDetails(skuDetailsList!![0])
                billingClient.launchBillingFlow(this@SubscriptionActivity, flowParams.build())
            }
        }
    }

    /**
     * Same flow as launchMonthlyPurchase with the yearly subscription ID.
     */
    private fun launchYearlyPurchase() {
        val skuList = ArrayList<String>()
        skuList.add("com.relaxsoul.oceansounds.yearlysubs")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
        params.setType("subs")
        billingClient.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->
            if (result!!.responseCode == 0) {
                val flowParams = BillingFlowParams.newBuilder()
                flowParams.setSkuDetails(skuDetailsList!![0])
                billingClient.launchBillingFlow(this@SubscriptionActivity, flowParams.build())
            }
        }
    }


    /**
     * The method returns at once unless the client is connected. It is called from
     * onSkuDetailsResponse, after prices are written, and from onPurchasesUpdated.
     */
    private fun restorePurchases() {
        if (!billingClient.isReady) return
        if (billingClient.isReady) {
            // Owned subscriptions are processed first. Product IDs are compared
            // case-insensitively, and when both plans are owned, the one listed later decides
            // which button ends up bold.
            billingClient.queryPurchasesAsync("subs") { billingResult, purchaseSub ->
                if (billingResult.responseCode == 0) {
                    for (purchase in purchaseSub) {
                        for (productID in purchase.skus) {
                            if (productID.equals("com.relaxsoul.oceansounds.monthlysubs", true)){
                                getAppSubscription()
                            }
                            else if (productID.equals("com.relaxsoul.oceansounds.yearlysubs", true)) {
                                applyImmersiveMode()
                            }
                        }
                    }
                    // The in-app query is nested inside the subscription callback, so it runs only
                    // after a successful subscription query, and its button changes are applied
                    // last.
                    billingClient.queryPurchasesAsync("inapp") { billingResult, purchaseProduct ->
                        if (billingResult.responseCode == 0) {
                            for (purchase in purchaseProduct) {
                                for (productID in purchase.skus) {
                                    if (productID.equals("com.relaxsoul.onetimebuy", true)){
                                        // Owning the lifetime product hides all the other offers
                                        // and leaves only the lifetime button, which is marked
                                        // availed.
                                        findViewById<Button>(R.id.btnMonthlySubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnYearlySubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnRemoveAdsSubscriptions).visibility = View.GONE
                                        findViewById<Button>(R.id.btnOneTimeSubscriptions).text = getString(com.relaxsoul.oceansounds.R.string.OneTimeSubscriptionAvailed)
                                        makeBold(findViewById(R.id.btnOneTimeSubscriptions))
                                    }
                                    else if(productID.equals("com.relaxsoul.brainwaves.removeads", true)) {
                                        findViewById<Button>(R.id.btnRemoveAdsSubscriptions).text = getString(com.relaxsoul.oceansounds.R.string.RemoveAdsSubscriptionAvailed)
                                        makeBold(findViewById(R.id.btnRemoveAdsSubscriptions))
                                    }
                                }
                            } } }
                } } }
    }

    /**
     * Picks the backdrop image in a fixed priority order: the meditation drawable first, then a
     * URL extra, then plain black.
     */
    private fun applyBackground() {
        val imageURL = intent.getStringExtra("local_background")
        // The fromMeditation flag wins even when a local_background URL is also supplied.
        if(intent.getBooleanExtra("fromMeditation", false))
        {
            Glide.with(this)
                .load(com.relaxsoul.oceansounds.R.drawable.bg_immersive_mode_button6)
                .into(findViewById<ImageView>(R.id.subscriptionActivity))
        }
        else if(imageURL != null) {
            // Using the URL string as the cache signature keys the disk cache entry to that exact
            // URL, so a different URL is never served a stale image.
            val requestOptions = RequestOptions()
                .centerCrop()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .signature(ObjectKey(imageURL))

            Glide.with(this)
                .load(imageURL)
                .apply(requestOptions)
                .placeholder(com.relaxsoul.oceansounds.R.color.black)
                .error(com.relaxsoul.oceansounds.R.color.black)
                .into(findViewById<ImageView>(R.id.subscriptionActivity))
        }
        else{
            Glide.with(this)
                .load(ColorDrawable(ContextCompat.getColor(this, com.relaxsoul.oceansounds.R.color.black)))
                .into(findViewById<ImageView>(R.id.subscriptionActivity))
        }
    }
    /**
     * Attaches the purchase actions to all four offer buttons and the back arrow. After
     * getAppSubscription or applyImmersiveMode run, one of the plan listeners is replaced by a
     * plain launch that does not set requiredPlan.
     */
    fun getAppImmersiveMode() {
        findViewById<Button>(R.id.btnMonthlySubscriptions).setOnClickListener {
            launchMonthlyPurchase()
            // This runs right after the query is started, and the purchase result arrives
            // asynchronously later, so requiredPlan is already set when onPurchasesUpdated reads
            // it.
            setRequiredPlan("monthlyRequired")
        }
        findViewById<Button>(R.id.btnYearlySubscriptions).setOnClickListener {
            launchYearlyPurchase()
            setRequiredPlan("yearlyRequired")
        }
        findViewById<Button>(R.id.btnOneTimeSubscriptions).setOnClickListener {
            launchOneTimePurchase()
        }
        findViewById<Button>(R.id.btnRemoveAdsSubscriptions).setOnClickListener {
            launchRemoveAdsPurchase()
        }
        findViewById<ImageView>(R.id.imgSubsBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * The order matters. The layout must exist before applyBackground and getAppImmersiveMode look
     * up views, and billingClient must be built before any listener can call it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.relaxsoul.oceansounds.R.layout.fragment_subscription)
        applyBackground()
        // Pending purchases are enabled on the builder before build, together with this activity
        // as the purchase listener.
        val builder = BillingClient.newBuilder(this).enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()

        billingClient.startConnection(this)
        // Listeners are attached right after startConnection returns, before setup has finished,
        // so a tap made that early reaches a client that is not connected yet.
        getAppImmersiveMode()
    }

    /**
     * The billing connection is closed before the activity's own teardown.
     */
    override fun onDestroy() {
        billingClient.endConnection()
        super.onDestroy()
    }

    private fun getPrefs() = prefsStore

    fun setRequiredPlan(planString: String) {
        requiredPlan = planString
    }

    /**
     * Always broadcasts a local "isSubscribed" intent. The boolean extra is set only for code 0
     * (OK) and code 7 (item already owned). For any other code the intent carries no extra.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val intent = Intent("isSubscribed")
        val responseCode = billingResult.responseCode
        // On success the purchase list may still hold pending purchases. acknowledgePurchases
        // skips those, so only completed purchases change stored entitlements.
        if (responseCode == 0) {
            intent.putExtra("isSubscribed", true)
            if (list != null && list.isNotEmpty()) {
                for (purchase in list) {
                    // restorePurchases runs once per purchase in the list. Each run queries all
                    // owned products and restyles the buttons from that result.
                    restorePurchases()
                }
                acknowledgePurchases(list)
            }
        } else if (billingResult.responseCode == 4) {
        } else if (billingResult.responseCode == 3) {
        } else if (billingResult.responseCode == 7) {
            // For an already-owned product, the plan tapped last, held in requiredPlan, decides
            // which button is marked availed. A lifetime or remove-ads tap leaves the buttons
            // unchanged here.
            intent.putExtra("isSubscribed", true)
            if (requiredPlan == "monthlyRequired") {
                getAppSubscription()
            } else if (requiredPlan == "yearlyRequired") {
                applyImmersiveMode()
            }
            if (list != null && list.isNotEmpty()) {
                acknowledgePurchases(list)
            }
        }
        // Sent through the local broadcast manager, so only receivers inside this app process get
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Acknowledges each completed purchase that has not been acknowledged yet, one asynchronous
     * call per purchase.
     */
    private fun acknowledgePurchases(purchases: List<Purchase>?) {
        if (purchases.isNullOrEmpty()) return
        for (purchase in purchases) {
            // Purchases that are pending or already acknowledged are skipped. So an older,
            // already-acknowledged purchase never reaches applyPurchaseEntitlements from here.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (purchase.isAcknowledged) continue
            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().apply {
                setPurchaseToken(purchase.purchaseToken)
            }.build()
            // The entitlement is stored only when acknowledgement returns code 0. A failed
            // acknowledgement leaves the preference flags unchanged.
            billingClient.acknowledgePurchase(acknowledgeParams) { billingResult ->
                if (billingResult.responseCode == 0) {
                    applyPurchaseEntitlements(purchase)
                }
            }
        }
    }

    /**
     * Maps each product ID in the purchase to its preference flag. A null ID is skipped, and
     * unknown IDs fall through the when without any effect.
     */
    private fun applyPurchaseEntitlements(purchase: Purchase) {
        purchase.skus.forEach { sku ->
            when (sku ?: return@forEach) {
                "com.relaxsoul.oceansounds.yearlysubs" -> {
                    getPrefs().setYearlyInApp(true)
                }
                "com.relaxsoul.oceansounds.monthlysubs" -> {
                    getPrefs().setMonthlyInApp(true)
                }
                "com.relaxsoul.onetimebuy" -> {
                    getPrefs().setOneTimeSubscribed(true)
                }
                "com.relaxsoul.brainwaves.removeads" -> {
                    getPrefs().setRemoveAdsSubscription(true)
                }
            }
        }
    }

    /**
     * For any code other than 0 (OK), no prices are loaded and restorePurchases is never reached
     * from here.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == 0) {
            // The billing client is ready.
            val productsList = ArrayList<String>()
            productsList.add("com.relaxsoul.oceansounds.monthlysubs")
            productsList.add("com.relaxsoul.oceansounds.yearlysubs")
            productsList.add("com.relaxsoul.onetimebuy")
            productsList.add("com.relaxsoul.brainwaves.removeads")

            // One builder and one ID list serve both queries, with all four IDs sent each time.
            // The subscription query should return only the subscription IDs, and the in-app query
            // only the two one-time IDs.
            val paramsSubs = SkuDetailsParams.newBuilder()
            paramsSubs.setSkusList(productsList)
            paramsSubs.setType("subs")
            billingClient.querySkuDetailsAsync(paramsSubs.build(), this)

            // build runs again after the type change, so the first query keeps "subs" and the
            // second gets "inapp". Both replies go to onSkuDetailsResponse.
            paramsSubs.setType("inapp")
            billingClient.querySkuDetailsAsync(paramsSubs.build(), this)

        }
    }

    /** Sets the button's text style to normal. */
    private fun makeNormal(button: Button) = button.setTypeface(button.typeface, Typeface.NORMAL)

    /**
     * Called once per query from onBillingSetupFinished, so twice in total. Each successful reply
     * writes its prices and then triggers restorePurchases.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
        when (billingResult.responseCode) {
            0 -> {
                if (!skuDetailsList.isNullOrEmpty()) {
                    for (skuDetails in skuDetailsList) {
                        Log.i("checkSku", skuDetails.price)
                        // The product ID picks the button. Prices are shown exactly as the store
                        // formats them, so currency and localization come from Play.
                        when (skuDetails.sku) {
                            "com.relaxsoul.oceansounds.yearlysubs" -> {
                                // The surrounding spaces are part of the label, for example "
                                // YEARLY\n " plus the price plus "/year   ".
                                yearlyPriceText = " YEARLY\n " + skuDetails.price + "/year   "
                                findViewById<Button>(R.id.btnYearlySubscriptions).text =
                                    yearlyPriceText
                            }
                            "com.relaxsoul.oceansounds.monthlysubs" -> {
                                monthlyPriceText = "MONTHLY\n " + skuDetails.price + "/month"
                                findViewById<Button>(R.id.btnMonthlySubscriptions).text =
                                    monthlyPriceText
                            }
                            "com.relaxsoul.onetimebuy" -> {
                                findViewById<Button>(R.id.btnOneTimeSubscriptions).text =
                                    "LIFE TIME\n " + " " + skuDetails.price
                            }

                            "com.relaxsoul.brainwaves.removeads" -> {
                                findViewById<Button>(R.id.btnRemoveAdsSubscriptions).text =
                                    "REMOVE ADS\n " + skuDetails.price
                            }
                        }
                    }
                }
                // This runs even when the list is empty, as long as the code is 0. Button
                // restyling for owned products is applied after prices are set, so the availed
                // label replaces the price label.
                restorePurchases()
            }
        }
    }
    /** Sets the button's text style to bold. */
    private fun makeBold(button: Button) = button.setTypeface(button.typeface, Typeface.BOLD)


}
