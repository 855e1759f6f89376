// Stand-in for Cloud Firestore's FirebaseFirestoreSettings, which no registry serves here: the
// local data needs no settings, so the persistence flag is not kept.
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setPersistenceEnabled(enabled: Boolean): Builder = this

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}
