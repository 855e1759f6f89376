// Stand-in for Firebase Storage's StorageReference, which no registry serves here: "bucket/path"
// of a gs:// or download URL, downloaded from the local folder named by the system property "storage.root".
package com.google.firebase.storage

import java.io.File

/**
 * path here is "bucket/path", unlike the real getPath(), which gives only the object's path with a
 * leading slash and no bucket.
 */
class StorageReference internal constructor(val path: String) {

    fun getFile(destinationFile: File): FileDownloadTask = FileDownloadTask(path, destinationFile)
}
