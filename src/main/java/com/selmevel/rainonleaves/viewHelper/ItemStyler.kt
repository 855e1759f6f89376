/*
 * Restyles the time label inside a discrete scroll view's items as scrolling starts and stops. The
 * item leaving the current slot is dimmed to 30% opacity with regular type, and the item that
 * becomes current is shown fully opaque in bold. Both states use the same white colour, so only
 * opacity and weight tell them apart.
 */
package com.selmevel.rainonleaves.viewHelper

import android.graphics.Typeface
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selmevel.rainonleaves.R
import com.yarolegovich.discretescrollview.DiscreteScrollView

class ItemStyler : DiscreteScrollView.ScrollStateChangeListener<RecyclerView.ViewHolder> {
    /**
     * Left empty, so styles jump between the two states with no change while the scroll is in
     * progress.
     */
    override fun onScroll(
        scrollPosition: Float,
        currentIndex: Int,
        newIndex: Int,
        currentHolder: RecyclerView.ViewHolder?,
        newCurrentHolder: RecyclerView.ViewHolder?
    ) {
    }

    // Style for normal state
    override fun onScrollStart(currentViewHolder: RecyclerView.ViewHolder, position: Int) {
        // Every item layout must contain this view id; otherwise the lookup yields null and
        // setting alpha throws.
        currentViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).alpha = 0.3f

        currentViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).setTextColor(
            currentViewHolder.itemView.context.resources.getColor(
                com.relaxsoul.oceansounds.R.color.white
            )
        )

        currentViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).typeface = Typeface.DEFAULT
    }

    // Style for selected item
    override fun onScrollEnd(newViewHolder: RecyclerView.ViewHolder, position: Int) {
        newViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).alpha = 1f

        newViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).setTextColor(
            newViewHolder.itemView.context.resources.getColor(
                com.relaxsoul.oceansounds.R.color.white
            )
        )

        newViewHolder.itemView.findViewById<TextView>(R.id.textView_templateTimeView_txvTime).typeface =
            Typeface.DEFAULT_BOLD
    }
}
