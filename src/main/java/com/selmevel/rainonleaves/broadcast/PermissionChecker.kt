/*
 * Checks for external storage read and write permissions and, when either is missing, asks the
 * user for both at once. The Boolean only says whether both were already granted, since the user's
 * answer to the dialog arrives later through the activity.
 */
package com.selmevel.rainonleaves.broadcast

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionChecker(private val context: Context) {

    fun requestStoragePermission(): Boolean {
        val hasWritePermission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        val hasReadPermission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        // Missing either permission triggers a request for both, and the context must be an
        // Activity for the cast below to succeed.
        if (!hasWritePermission || !hasReadPermission) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                1 // Request code for the permission dialog
            )
            return false // Permissions not yet granted
        }

        return true // Permissions already granted
    }

    /**
     * Gives the same result and has the same side effect as requestStoragePermission.
     */
    fun ensureStoragePermission(): Boolean {
        return requestStoragePermission()
    }
}
