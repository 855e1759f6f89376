// Stand-in for DiscreteScrollView's Pivot, which no registry serves here: the point an item is
// scaled about (only the middle is used).
package com.yarolegovich.discretescrollview.transform

import android.view.View

/**
 * Offers only CENTER on each axis, where the library's Pivot also has LEFT and RIGHT, and TOP and
 * BOTTOM.
 */
class Pivot private constructor() {
    enum class X {
        CENTER;

        fun setOn(view: View) {
            view.pivotX = view.width / 2f
        }
    }

    enum class Y {
        CENTER;

        fun setOn(view: View) {
            view.pivotY = view.height / 2f
        }
    }
}
