// Stand-in for Firebase Analytics' FirebaseAnalytics, which no registry serves here: nothing is
// sent; logged events are kept in memory, where a test can read them.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val loggedEvents = ArrayList<Pair<String, Bundle?>>()

    /**
     * Both setters ignore their arguments here, unlike Firebase, which applies them.
     */
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
    }

    fun setUserProperty(name: String, value: String?) {
    }

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
