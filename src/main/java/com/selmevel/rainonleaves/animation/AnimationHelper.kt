/*
 * Fades any view to fully visible or fully transparent over 800 ms, using its
 * ViewPropertyAnimator.
 */
package com.selmevel.rainonleaves.animation

import android.view.View

class AnimationHelper {
    fun fadeIn(volumeSeekbar: View) {
        volumeSeekbar.animate().alpha(1f).setDuration(800);
    }

    fun fadeOut(volumeSeekbar: View) {
        volumeSeekbar.animate().alpha(0f).setDuration(800);
    }
}
