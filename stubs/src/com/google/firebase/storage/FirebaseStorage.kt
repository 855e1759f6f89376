// Stand-in for Firebase Storage's FirebaseStorage, which no registry serves here: a URL
// gs://bucket/path, or the download URL http(s)://host/v0/b/bucket/o/<url-encoded path>, names the
// local file <system property "storage.root">/bucket/path.
package com.google.firebase.storage

import android.net.Uri
import java.net.URLDecoder

class FirebaseStorage private constructor() {

    /** Like the real one, throws IllegalArgumentException for a URL that is neither of the two. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        // Any http or https host is taken here, unlike the real getReferenceFromUrl, which accepts
        // download URLs only from its own storage host.
        val download = if (uri.scheme == "http" || uri.scheme == "https") downloadPath(uri.encodedPath.orEmpty()) else null
        val path = download ?: fullUrl.removePrefix("gs://")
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

/** "bucket/path" of a download URL's path, /v0/b/<bucket>/o/<url-encoded path>; null for another path. */
internal fun downloadPath(encodedPath: String): String? = Regex("/v0/b/([^/]+)/o/(.+)").matchEntire(encodedPath)
    ?.let { "${it.groupValues[1]}/${URLDecoder.decode(it.groupValues[2], "UTF-8")}" }
