// Stand-in for Cloud Firestore's FirebaseFirestore, which no registry serves here: the collections
// are read from the local JSON file named by the system property "firestore.data" (see Query).
package com.google.firebase.firestore

class FirebaseFirestore private constructor() {
    /** Kept only; the local data needs no persistence setting. */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
