/*
 * Shows a long toast asking the user to turn the volume up when the music stream is below 20
 * percent of its maximum, checked each time checkVolume is called.
 */
package com.selmevel.rainonleaves.ui.audio

import android.content.Context
import android.media.AudioManager
import android.widget.Toast

class VolumeWarning(private val context: Context) {

    /**
     * Checking or finding system Volume status.
     */
    fun checkVolume() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Multiplying by 1.0 forces floating-point division, so 3 of 15 steps gives 20.0, which is
        // not below 20 and shows no toast.
        val myVolume = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0) /
            (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 1.0) * 100
        if (myVolume < 20) {
            Toast.makeText(
                context,
                "Please turn Volume Up of your phone to enjoy Relaxing Sounds",
                Toast.LENGTH_LONG
            )
                .show()
        }
    }
}
