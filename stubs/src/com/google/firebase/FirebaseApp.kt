// Stand-in for Firebase's FirebaseApp, which no registry serves here: initializeApp only hands back
// an app object; the local Firestore and Storage replacements need no set-up.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp = FirebaseApp()
    }
}
