// Stand-in for Firebase Storage's FirebaseStorage, which no registry serves here: a URL
// gs://bucket/path, or the download URL http(s)://host/v0/b/bucket/o/<url-encoded path>, names the
// local file <system property "storage.root">/bucket/path.
package com.google.firebase.storage

import java.net.URLDecoder

class FirebaseStorage private constructor() {

    /** Like the real one, throws IllegalArgumentException for a URL that is neither of the two. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val download = Regex("https?://[^/]+/v0/b/([^/]+)/o/([^?#]+).*").matchEntire(fullUrl)
        val path = download?.let { "${it.groupValues[1]}/${URLDecoder.decode(it.groupValues[2], "UTF-8")}" }
            ?: fullUrl.removePrefix("gs://")
        require((download != null || fullUrl.startsWith("gs://")) && path.substringBefore('/').isNotEmpty()) {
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
