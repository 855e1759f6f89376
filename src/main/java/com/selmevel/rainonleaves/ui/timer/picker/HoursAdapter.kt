/*
 * Feeds an hour picker that looks endless. getItemCount reports Short.MAX_VALUE (32767) rows, and
 * every position is folded back into the list by modulo, so the values repeat. Hours below 10 are
 * shown with a leading zero.
 */
package com.selmevel.rainonleaves.ui.timer.picker

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selmevel.rainonleaves.ui.timer.model.HourTimeModel
import com.relaxsoul.oceansounds.R
import kotlinx.android.synthetic.main.template_timer_selector_adapter.view.*

class HoursAdapter(private val hours: ArrayList<HourTimeModel>):
    RecyclerView.Adapter<HoursViewHolder>() {

    
    override fun onBindViewHolder(holder: HoursViewHolder, position: Int) {
        // Each bound holder is marked non-recyclable, so RecyclerView does not reuse its view for
        // other positions.
        holder.setIsRecyclable(false)
        val realPosition = getRealPosition(position)
        holder.itemView.textView_templateTimeView_txvTime.typeface = Typeface.DEFAULT
        // Example: 7 shows as "07", while 12 falls to the next branch and shows as "12".
        if (hours[realPosition].hourTime < 10) {
            holder.itemView.textView_templateTimeView_txvTime.text= "0" + hours[realPosition].hourTime
        }

        if ((hours[realPosition].hourTime) >= 10) {

            holder.itemView.textView_templateTimeView_txvTime.text= hours[realPosition].hourTime.toString()
        }
    }

    fun getRealPosition(position: Int): Int {
        // Example: with 24 hours, position 50 maps to 2. The list must not be empty, or the modulo
        // throws ArithmeticException.
        return position % hours.size
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position % hours.size)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position % hours.size)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HoursViewHolder {
        return HoursViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.template_timer_selector_adapter,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        // Returns a fixed count regardless of the list size, so the wheel length does not depend
        // on the data.
        return Short.MAX_VALUE.toInt()
    }

}
