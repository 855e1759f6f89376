/*
 * Maps the device's display density to one of six named buckets and keeps the last result in a
 * shared companion field.
 */
package com.selmevel.rainonleaves.broadcast

import android.content.Context

class DensityManager {

    companion object {
        enum class DensityBucket {
            ldpi, mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi
        }
        /**
         * Stays uninitialized until detectDensity runs, and reading it before then throws.
         */
        lateinit var currentDensity: DensityBucket

        fun detectDensity(context: Context?):DensityBucket {
            // Detect current density bucket dynamically

            currentDensity = DensityBucket.ldpi

            if (context != null) {

                val displayMetrics = context.resources.displayMetrics
                val density = displayMetrics.density
                // Branches are checked in order with inclusive upper bounds, so a density of 1.5
                // gives hdpi and 2.625 falls past 2.0 to xxhdpi.
                when {
                    density <= 0.75f -> currentDensity = DensityBucket.ldpi
                    density <= 1.0f -> currentDensity = DensityBucket.mdpi
                    density <= 1.5f -> currentDensity = DensityBucket.hdpi
                    density <= 2.0f -> currentDensity = DensityBucket.xhdpi
                    density <= 3.0f -> currentDensity = DensityBucket.xxhdpi
                    density > 3.0f -> currentDensity = DensityBucket.xxxhdpi
                }
            }
            return currentDensity
        }
    }


}
