// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which no registry serves here: topic
// subscriptions succeed at once and are only kept in memory (subscribedTopics).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    val subscribedTopics = LinkedHashSet<String>()

    /**
     * Any topic name is accepted here, unlike FCM, which rejects a name outside its allowed topic
     * pattern.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        subscribedTopics.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribedTopics.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
