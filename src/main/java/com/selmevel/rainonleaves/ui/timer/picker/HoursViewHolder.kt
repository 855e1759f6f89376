/*
 * Holds one inflated hour-picker row; it adds no fields or behaviour.
 */
package com.selmevel.rainonleaves.ui.timer.picker

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HoursViewHolder(view: View) :
    RecyclerView.ViewHolder(view)
