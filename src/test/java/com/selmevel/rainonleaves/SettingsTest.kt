/*
 * Tests the dashboard's settings tab, its rate-us prompt, its subscription screen and its ad
 * requests under Robolectric, starting the app afresh with AppFlow.start in each test. Results are
 * read back from shadows of activities, toasts, dialogs and logs. settingsTab taps tab index 4,
 * launchAndRatingDialog launches once and keeps only a newly shown "Rate us" dialog, and row with
 * find walks the view tree to a visible sound row. Ad request counters are read before an action
 * and compared after it, so a check holds whatever earlier launches in the same test added.
 */
package com.selmevel.rainonleaves

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.preferences.NotificationPrefs
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.preferences.removeAds
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.settings.BrowserActivity
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import com.yodo1.mas.Yodo1Mas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsTabSavesNotificationsAndOpensDocumentsStoreAndSubscription() {
        val dashboard = settingsTab()
        val switch = dashboard.findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle)
        // topics is read once and checked again after each toggle, so the test relies on this
        // collection reflecting later subscription changes.
        val topics = FirebaseMessaging.getInstance().subscribedTopics
        assertTrue(switch.isChecked)
        assertTrue(topics.contains("com.relaxsoul.oceansounds"))

        // A tap on the switch turns notifications off. isNotificationsEnabled(true) passes true as
        // the default, so a false result proves that false was actually stored.
        switch.performClick()
        assertFalse(NotificationPrefs(dashboard).isNotificationsEnabled(true))
        assertFalse(topics.contains("com.relaxsoul.oceansounds"))
        assertEquals("Notifications turned off", ShadowToast.getTextOfLatestToast())
        // A tap on the whole row, not only the switch, toggles too. Here the default passed is
        // false, so a true result proves that true was stored.
        dashboard.findViewById<View>(R.id.frgSettings_notificationConstraint).performClick()
        assertTrue(switch.isChecked && NotificationPrefs(dashboard).isNotificationsEnabled(false))
        assertTrue(topics.contains("com.relaxsoul.oceansounds"))
        assertEquals("Notifications turned on", ShadowToast.getTextOfLatestToast())

        // Each document row starts BrowserActivity. Robolectric only records the intent, so the
        // test builds the activity from it. nextStartedActivity consumes the intent, so each pass
        // reads its own row's start.
        for (row in listOf(R.id.frSettings_conditionConstraint, R.id.frgSettings_policyConditions)) {
            dashboard.findViewById<View>(row).performClick()
            val browser = Robolectric.buildActivity(BrowserActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
            val loaded = shadowOf(browser.findViewById<WebView>(R.id.activityBrowser_webView)).lastLoadedUrl
            // The loaded URL is the failure message, so a wrong address shows in the report.
            assertTrue(loaded, loaded.startsWith("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Ffirebasestorage"))
            assertFalse(browser.isFinishing)
        }

        dashboard.findViewById<View>(R.id.frgSettings_ratingConstaint).performClick()
        val store = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.relaxsoul.oceansounds", store.dataString)

        dashboard.findViewById<View>(R.id.frgSubscription).performClick()
        // The subscription screen is started for a result with request code 1, which the dashboard
        // later gets back in receiveResult.
        val subscription = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(SubscriptionActivity::class.java.name, subscription.intent.component!!.className)
        assertEquals(1, subscription.requestCode)
    }

    @Test
    fun ratingPromptShowsOnTheThirdLaunchRateOpensTheStoreAndLaterClosesIt() {
        // Launches one and two show no prompt and launch three shows it, so the launch count
        // persists across AppFlow.start calls within a test.
        repeat(2) { assertNull(launchAndRatingDialog().second) }
        val (dashboard, dialog) = launchAndRatingDialog()
        // The negative button is Later. The test waits for the dismissal and checks that nothing
        // was started.
        dialog!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppFlow.loopUntil { !dialog.isShowing }
        assertNull(shadowOf(dashboard).nextStartedActivity)

        // Later starts over; Rate (online) opens the store, and a user who has rated is not asked again.
        repeat(2) { assertNull(launchAndRatingDialog().second) }
        val (again, second) = launchAndRatingDialog()
        second!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.loopUntil { !second.isShowing }
        assertEquals("market://details?id=com.relaxsoul.oceansounds", shadowOf(again).nextStartedActivity.dataString)
        // After Rate, three more launches, a full cycle past the third, bring no prompt.
        repeat(3) { assertNull(launchAndRatingDialog().second) }
    }

    @Test
    fun subscriptionScreenShowsThePlansAndWithoutAStoreEverythingStaysUnpaid() {
        // Makes the BillingClient tag loggable at verbose level so ShadowLog keeps the
        // "unavailable" message checked below.
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        val dashboard = settingsTab()
        dashboard.findViewById<View>(R.id.frgSubscription).performClick()
        val started = shadowOf(dashboard).nextStartedActivity
        val subscription = Robolectric.buildActivity(SubscriptionActivity::class.java, started).setup().get()
        AppFlow.loopUntil { true }
        val plans = listOf(R.id.btnMonthlySubscriptions, R.id.btnYearlySubscriptions, R.id.btnOneTimeSubscriptions, R.id.btnRemoveAdsSubscriptions)
            .map { subscription.findViewById<Button>(it) }
        // The visible texts must equal exactly these four labels in this order, so no other text
        // may be shown on the screen.
        assertEquals(listOf("MONTHLY", "YEARLY", "LIFE TIME", "REMOVE ADS"), AppFlow.visibleTexts(subscription.window.decorView))
        assertTrue(ShadowLog.getLogsForTag("BillingClient").any { it.msg == "Billing service unavailable on device." })

        val subscribed = ArrayList<Intent>()
        // The receiver is registered before the taps, so any "isSubscribed" broadcast they send
        // would be caught.
        LocalBroadcastManager.getInstance(subscription).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { subscribed.add(intent) }
        }, IntentFilter("isSubscribed"))
        // With no billing service, none of the four plan buttons starts an activity, sends a
        // broadcast or writes a subscription flag.
        plans.forEach { it.performClick() }
        AppFlow.loopUntil { true }
        assertNull(shadowOf(subscription).nextStartedActivity)
        assertTrue(subscribed.isEmpty())
        val prefs = SubscriptionPrefs(subscription)
        assertFalse(prefs.isSubscribed || prefs.removeAds)

        // Back closes it; the host hands the dashboard its result, which asks for an interstitial.
        val interstitials = Yodo1Mas.getInstance().interstitialRequests
        subscription.findViewById<ImageView>(R.id.imgSubsBack).performClick()
        assertTrue(subscription.isFinishing)
        // Hands the dashboard a RESULT_CANCELED for the same intent it started, so the request
        // code matches.
        shadowOf(dashboard).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertEquals(interstitials + 1, Yodo1Mas.getInstance().interstitialRequests)
    }

    @Test
    fun dashboardAsksForABannerAndAnInterstitialGoesOnWithoutAnAdAndLogsASoundToAnalytics() {
        val ads = Yodo1Mas.getInstance()
        val banners = ads.bannerRequests
        val dashboard = AppFlow.start().get()
        // One start asks for exactly one banner.
        assertEquals(banners + 1, ads.bannerRequests)

        val events = FirebaseAnalytics.getInstance(dashboard).loggedEvents
        row(dashboard.window.decorView, "Calm Tone").findViewById<View>(R.id.imgPlaySound).performClick()
        // loggedEvents holds (name, params) pairs, and the last one is the event from this tap.
        val (name, params) = events.last()
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, name)
        assertEquals("Calm Tone" to "PLAY", params!!.getString(FirebaseAnalytics.Param.ITEM_NAME) to params.getString("STATE"))

        val interstitials = ads.interstitialRequests
        // The playlist icon asks for an interstitial. The title then reading Music shows the
        // dashboard went on although no ad was shown.
        dashboard.findViewById<ImageView>(R.id.imageView_templateToolbar_imgMusicPlaylist).performClick()
        AppFlow.loopUntil { true }
        assertEquals(interstitials + 1, ads.interstitialRequests)
        assertEquals("Music", dashboard.findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text)
    }

    @Test
    fun removeAdsSetBeforeTheStartAsksForNoBannerNorInterstitialAndUnlocksNothing() {
        // Only a test's own call may set it: no store answers here, and the start leaves it set.
        SubscriptionPrefs(RuntimeEnvironment.getApplication()).setRemoveAdsSubscription(true)
        val ads = Yodo1Mas.getInstance()
        // Both counters are taken before the start, so the equality below proves neither the start
        // nor the playlist tap added a request.
        val (banners, interstitials) = ads.bannerRequests to ads.interstitialRequests
        val dashboard = AppFlow.start().get()
        dashboard.findViewById<ImageView>(R.id.imageView_templateToolbar_imgMusicPlaylist).performClick()
        AppFlow.loopUntil { true }
        assertEquals("Music", dashboard.findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text)
        assertEquals(banners to interstitials, ads.bannerRequests to ads.interstitialRequests)
        // The remove-ads flag does not turn on isSubscribed.
        assertFalse(SubscriptionPrefs(dashboard).isSubscribed)
    }

    /** A launch from the start; the rate-us dialog it shows, if any. */
    private fun launchAndRatingDialog(): Pair<DashboardActivity, AlertDialog?> {
        // Remembers the latest dialog before the launch so that one left from an earlier launch is
        // not taken as this launch's prompt. The check compares identity.
        val before = ShadowAlertDialog.getLatestAlertDialog()
        val dashboard = AppFlow.start().get()
        val latest = ShadowAlertDialog.getLatestAlertDialog()
        return dashboard to latest?.takeIf { it !== before && it.isShowing && shadowOf(it).title == "Rate us" }
    }

    /**
     * Searches depth first for the first shown TextView whose text equals name. isShown skips
     * hidden pages, and the lazy sequence stops at the first hit.
     */
    private fun find(v: View, name: String): TextView? = when {
        v is TextView && v.text.toString() == name && v.isShown -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), name) }.firstOrNull()
        else -> null
    }

    /** The shown sound row named [name]. */
    private fun row(root: View, name: String): View {
        // Climbs from the name text to the first ancestor holding the play icon. If the name is
        // not shown, !! fails. If no ancestor holds the icon, the climb passes the decor view,
        // whose parent is not a View, and the cast throws.
        var v: View = find(root, name)!!
        while (v.findViewById<View>(R.id.imgPlaySound) == null) v = v.parent as View
        return v
    }

    /** From the start: the dashboard with its settings tab (index 4) selected by a tap. */
    private fun settingsTab(): DashboardActivity {
        val dashboard = AppFlow.start().get()
        // Clicking the tab's view acts as a user tap, unlike select().
        dashboard.findViewById<TabLayout>(R.id.dashboardTabLayout).getTabAt(4)!!.view.performClick()
        AppFlow.loopUntil { true }
        return dashboard
    }
}
