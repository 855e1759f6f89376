// Stand-in for Firebase Storage's FirebaseStorage, which no registry serves here: a URL
// gs://bucket/path names the local file <system property "storage.root">/bucket/path.
package com.google.firebase.storage

class FirebaseStorage private constructor() {

    /** Like the real one, throws IllegalArgumentException for a URL that is not gs://bucket/... */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val path = fullUrl.removePrefix("gs://")
        require(fullUrl.startsWith("gs://") && path.substringBefore('/').isNotEmpty()) {
            "The storage Uri could not be parsed."
        }
        return StorageReference(path)
    }

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}
