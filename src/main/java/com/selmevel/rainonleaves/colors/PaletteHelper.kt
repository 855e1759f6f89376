package com.selmevel.rainonleaves.colors

import android.graphics.Bitmap
import android.graphics.Color

import androidx.palette.graphics.Palette

import kotlin.math.roundToInt

class PaletteHelper {
    /**
     * alphaPercent scales the swatch's own alpha: 0.5 on an opaque color gives 255 * 0.5 = 127.5,
     * rounded to 128.
     */
    fun getDominantColorWithAlpha(bitmap: Bitmap, alphaPercent: Float): Int {
        return try {
            val palette = Palette.from(bitmap).generate()
// Get our dominant color
            val swatch = palette.getDominantSwatch()
            // Opaque black when the palette finds no dominant swatch.
            val color = swatch?.rgb ?: Color.BLACK
// Calculate new alpha component.
            val alpha = (Color.alpha(color) * alphaPercent).roundToInt()
// Return the color but with the given alpha.
            Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure yields 0, which is fully transparent black.
            return 0
        }
    }

    fun getDominantColor(bitmap: Bitmap): Int {
        val palette = Palette.from(bitmap).generate()
        val swatch: Palette.Swatch? = palette.dominantSwatch
        // The same opaque black fallback as above.
        return swatch?.rgb ?: Color.BLACK
    }
}
