// Stand-in for the DiscreteScrollView library, which no registry serves here: a RecyclerView whose
// LinearLayoutManager (horizontal, or vertical with android:orientation="vertical") snaps the item
// nearest the middle there. currentItem is the snapped adapter position; scroll state listeners
// hear onScrollStart(holder, pos) when a scroll starts, onScroll(fraction, ...) while it runs and
// onScrollEnd(holder, pos) with the new current item when it ends.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import kotlin.math.abs

/**
 * Any layout manager can be set on this view, unlike the library's DiscreteScrollView, which
 * throws for any but its own layout manager.
 */
class DiscreteScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    interface ScrollStateChangeListener<T : ViewHolder> {
        fun onScroll(scrollPosition: Float, currentIndex: Int, newIndex: Int, currentHolder: T?, newCurrentHolder: T?)
        fun onScrollStart(currentViewHolder: T, position: Int)
        fun onScrollEnd(newViewHolder: T, position: Int)
    }

    /**
     * Reads android:orientation, where 1 means vertical. The library instead reads its own
     * dsv_orientation attribute or takes setOrientation with a DSVOrientation.
     */
    private val vertical =
        attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", 0) == 1
    private val linearLayoutManager = LinearLayoutManager(context, if (vertical) VERTICAL else HORIZONTAL, false)
    private val snapHelper = LinearSnapHelper()
    private val listeners = ArrayList<ScrollStateChangeListener<ViewHolder>>()
    private var transformer: ScaleTransformer? = null
    private var slideOnFling = false
    /**
     * Starts at 0, so with slide on fling every fling above the minimum velocity goes free. The
     * library's default threshold is 2100.
     */
    private var slideOnFlingThreshold = 0
    private var scrolling = false
    private var notifyAfterLayout = false

    var currentItem = 0
        private set

    init {
        layoutManager = linearLayoutManager
        // Padding lets the first and last items reach the middle; items are drawn over it.
        clipToPadding = false
        snapHelper.attachToRecyclerView(this)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != SCROLL_STATE_IDLE && !scrolling) {
                    scrolling = true
                    holderAt(currentItem)?.let { holder -> listeners.forEach { it.onScrollStart(holder, currentItem) } }
                } else if (newState == SCROLL_STATE_IDLE && scrollState == SCROLL_STATE_IDLE && scrolling) {
                    // The snap helper may have started settling meanwhile: only the real end counts.
                    scrolling = false
                    val snapped = snapHelper.findSnapView(linearLayoutManager) ?: return
                    currentItem = getChildAdapterPosition(snapped)
                    notifyEnd()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                applyTransformer()
                val nearest = snapHelper.findSnapView(linearLayoutManager) ?: return
                val newIndex = getChildAdapterPosition(nearest)
                val fraction = holderAt(currentItem)?.let { offsetFromMiddle(it.itemView) } ?: 1f
                listeners.forEach { it.onScroll(fraction, currentItem, newIndex, holderAt(currentItem), holderAt(newIndex)) }
            }
        })
    }

    fun setItemTransformer(transformer: ScaleTransformer) {
        this.transformer = transformer
        applyTransformer()
    }

    /** With slide on fling a fling may pass several items; otherwise, or below the threshold, it moves one. */
    fun setSlideOnFling(result: Boolean) {
        slideOnFling = result
    }

    fun setSlideOnFlingThreshold(threshold: Int) {
        slideOnFlingThreshold = threshold
    }

    /** addScrollStateChangeListener */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewHolder> addScrollStateChangeListener(listener: ScrollStateChangeListener<T>) {
        listeners.add(listener as ScrollStateChangeListener<ViewHolder>)
    }

    override fun scrollToPosition(position: Int) {
        currentItem = position
        notifyAfterLayout = true
        linearLayoutManager.scrollToPositionWithOffset(position, 0)
    }

    /** Slides to a laid-out item; a target further away is jumped to. */
    override fun smoothScrollToPosition(position: Int) {
        val target = linearLayoutManager.findViewByPosition(position)
        // A target that is not laid out is jumped to here, where the library's smooth scroll
        // slides to any position.
        if (target == null) {
            scrollToPosition(position)
            return
        }
        val distance = snapHelper.calculateDistanceToFinalSnap(linearLayoutManager, target) ?: return
        smoothScrollBy(distance[0], distance[1])
    }

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        val velocity = if (vertical) velocityY else velocityX
        if (abs(velocity) < minFlingVelocity || slideOnFling && abs(velocity) >= slideOnFlingThreshold) {
            return super.fling(velocityX, velocityY)
        }
        smoothScrollToPosition(currentItem + if (velocity > 0) 1 else -1)
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val child = getChildAt(0) ?: return
        val side = if (vertical) (height - child.height) / 2 else (width - child.width) / 2
        if (side >= 0 && side != (if (vertical) paddingTop else paddingLeft)) {
            if (vertical) setPadding(paddingLeft, side, paddingRight, side) else setPadding(side, paddingTop, side, paddingBottom)
            scrollToPosition(currentItem)
            return
        }
        applyTransformer()
        if (notifyAfterLayout) {
            notifyAfterLayout = false
            post { notifyEnd() }
        }
    }

    private fun notifyEnd() {
        holderAt(currentItem)?.let { holder -> listeners.forEach { it.onScrollEnd(holder, currentItem) } }
    }

    private fun holderAt(position: Int): ViewHolder? = findViewHolderForAdapterPosition(position)

    /** Distance of the item's middle from this view's middle, in item sizes, within -1..1. */
    private fun offsetFromMiddle(child: View): Float {
        val size = if (vertical) child.height else child.width
        if (size == 0) return 0f
        val offset = if (vertical) (child.top + child.bottom - height) / 2f else (child.left + child.right - width) / 2f
        return (offset / size).coerceIn(-1f, 1f)
    }

    private fun applyTransformer() {
        val transformer = transformer ?: return
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            transformer.transformItem(child, offsetFromMiddle(child))
        }
    }
}
