/*
 * Decides from a stored counter when to ask for a rating, and shows the dialog.
 * maybeShowRatingDialog raises the count until it reads 2, then shows the dialog instead of
 * raising it. The count is reset to 0 as soon as the dialog opens, and the buttons later set it
 * again.
 */
package com.selmevel.rainonleaves.ui.dashboard.rating

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.preferences.RateUsPrefs
import com.relaxsoul.oceansounds.R

/**
 * Shows a rate-us dialog on every third call until the user rates, counting calls in RateUsPrefs.
 */
class RatingPrompt(var activity: Activity) {

    /**
     * Created lazily, so the activity is only used once a prompt is first checked.
     */
    private val preferences by lazy { RateUsPrefs(activity) }

    fun maybeShowRatingDialog() {
        // Starting from 0, the first two calls raise the count to 1 and 2. The third call finds 2
        // and shows the dialog.
        val rateUsPopupCount = preferences.getRateUsPopupCount(0)

        if (rateUsPopupCount == 2) {
            showRatingDialog()
        } else {
            preferences.incrementRateUsPopupCount()
        }
    }

    private fun showRatingDialog() {
        // The Material light dialog theme exists only from Lollipop. Older releases get the
        // default theme.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
        } else {
            AlertDialog.Builder(activity)
        }
        builder.setTitle(activity.getString(R.string.rate_us))
            .setMessage(activity.getString(R.string.rate_us_message))
            .setPositiveButton(R.string.rate_us) { dialog, _ ->
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.relaxsoul.oceansounds"))
                activity.startActivity(intent)
                // The store page opens either way. Only with a connection is the count moved past
                // 2. Otherwise it returns to 0, so the prompt comes back three calls later.
                if (NetworkUtils.isConnected(activity)) {
                    // Past 2, the count only grows, so a user who has rated is not asked again.
                    preferences.setRateUsPopupCount(3)
                } else {
                    preferences.resetRateUsPopupCount(0)
                }
            }
            .setNegativeButton(R.string.later) { _, _ ->
                preferences.resetRateUsPopupCount(0)
            }
            .show()

        // This runs as soon as the dialog shows, before any button is pressed. A dismissal without
        // a button therefore still restarts the three-call cycle.
        preferences.resetRateUsPopupCount(0)
    }
}
