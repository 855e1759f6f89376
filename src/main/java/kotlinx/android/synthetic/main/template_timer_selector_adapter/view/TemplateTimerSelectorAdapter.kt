/*
 * Finds the time label by searching the given view and its descendants.
 */
package kotlinx.android.synthetic.main.template_timer_selector_adapter.view

import android.view.View
import android.widget.TextView
import com.relaxsoul.oceansounds.R

val View.textView_templateTimeView_txvTime: TextView get() = findViewById(R.id.textView_templateTimeView_txvTime)
