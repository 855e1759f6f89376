/*
 * Chooses which of a category's density-specific background image strings to use by matching the
 * device's detected density bucket to the field of the same bucket.
 */
package com.selmevel.rainonleaves.database.EntityModels

import android.content.Context
import com.selmevel.rainonleaves.broadcast.DensityManager

fun Meditation_Categories.imagePerDPI(context: Context): String{
    // Any bucket other than these four returns an empty string, not the nearest-sized image.
    return when (DensityManager.detectDensity(context)) {
        DensityManager.Companion.DensityBucket.hdpi -> background_image_hdpi
        DensityManager.Companion.DensityBucket.xhdpi -> background_image_xhdpi
        DensityManager.Companion.DensityBucket.xxhdpi -> background_image_xxhdpi
        DensityManager.Companion.DensityBucket.xxxhdpi -> background_image_xxxhdpi
        else -> ""
    }
}
