// Stand-in for DiscreteScrollView's ScaleTransformer, which no registry serves here: the item in
// the middle is drawn at the max scale, one item away or more at the min scale, linearly between.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs

class ScaleTransformer private constructor(
    private val maxScale: Float,
    private val minScale: Float,
    private val pivotX: Pivot.X,
    private val pivotY: Pivot.Y
) {
    /** position: the item's distance from the middle in item sizes, -1..1. */
    fun transformItem(item: View, position: Float) {
        pivotX.setOn(item)
        pivotY.setOn(item)
        val scale = maxScale - (maxScale - minScale) * abs(position)
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private var maxScale = 1f
        private var minScale = 0.8f
        private var pivotX = Pivot.X.CENTER
        private var pivotY = Pivot.Y.CENTER

        fun setMaxScale(scale: Float): Builder = apply { maxScale = scale }

        fun setMinScale(scale: Float): Builder = apply { minScale = scale }

        fun setPivotX(pivot: Pivot.X): Builder = apply { pivotX = pivot }

        fun setPivotY(pivot: Pivot.Y): Builder = apply { pivotY = pivot }

        fun build(): ScaleTransformer = ScaleTransformer(maxScale, minScale, pivotX, pivotY)
    }
}
