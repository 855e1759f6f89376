/*
 * Feeds a minute picker that looks endless. getItemCount reports 32767 rows, and positions wrap by
 * modulo into the minutes list, so the values cycle. Minutes below 10 are shown with a leading
 * zero.
 */
package com.selmevel.rainonleaves.ui.timer.picker

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selmevel.rainonleaves.ui.timer.model.MinuteTimeModel
import com.relaxsoul.oceansounds.R
import kotlinx.android.synthetic.main.template_timer_selector_adapter.view.*

class MinutesAdapter(private val minutes: ArrayList<MinuteTimeModel>) :
    RecyclerView.Adapter<MinutesViewHolder>() {

    override fun onBindViewHolder(holder: MinutesViewHolder, position: Int) {
        // Views may be reused here, so the typeface and text are set again on every bind.
        val realPosition = getRealPosition(position)
        holder.itemView.textView_templateTimeView_txvTime.typeface = Typeface.DEFAULT
        // Example: 5 shows as "05", while 30 falls to the next branch and shows as "30".
        if (minutes[realPosition].minuteTime < 10) {
            holder.itemView.textView_templateTimeView_txvTime.text= "0" + minutes[realPosition].minuteTime
        }

        if ((minutes[realPosition].minuteTime) >= 10) {

            holder.itemView.textView_templateTimeView_txvTime.text= minutes[realPosition].minuteTime.toString()
        }
    }

    fun getRealPosition(position: Int): Int {
        // Example: with 60 minutes, position 125 maps to 5. An empty list makes this modulo throw
        // ArithmeticException.
        return position % minutes.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position % minutes.size)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position % minutes.size)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): MinutesViewHolder {
        return MinutesViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.template_timer_selector_adapter,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
          // A fixed row count independent of the list size produces the repeating wheel.
          return Short.MAX_VALUE.toInt()
    }

}
