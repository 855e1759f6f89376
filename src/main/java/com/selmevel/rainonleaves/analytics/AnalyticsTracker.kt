/*
 * Reports a sound choice to Firebase Analytics. Each call turns collection on and stores the sound
 * as a user property. It then logs a select-content event that carries the sound id, name and
 * state.
 */
package com.selmevel.rainonleaves.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsTracker(private var context: Context) {
    private var analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logSoundSelection(state: String, audioId: String, audioName: String) {

        analytics.setAnalyticsCollectionEnabled(true)

        //log user attributes
        analytics.setUserProperty("Favourite_Sound", "$audioId\n$audioName")

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, audioId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, audioName)
        // STATE is a custom key, sent next to the two standard item parameters.
        bundle.putString("STATE", state)
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

    }
}
