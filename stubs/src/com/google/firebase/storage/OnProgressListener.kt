// Stand-in for Firebase Storage's OnProgressListener, which no registry serves here.
package com.google.firebase.storage

fun interface OnProgressListener<ProgressT> {
    fun onProgress(snapshot: ProgressT)
}
