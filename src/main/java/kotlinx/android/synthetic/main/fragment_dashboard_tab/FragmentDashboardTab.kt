/*
 * Finds the tab layout and pager inside the fragment's view. view!! throws when no view exists
 * yet, or no longer exists.
 */
package kotlinx.android.synthetic.main.fragment_dashboard_tab

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.relaxsoul.oceansounds.R

val Fragment.dashboardViewPager: ViewPager get() = view!!.findViewById(R.id.dashboardViewPager)
val Fragment.dashboardTabLayout: TabLayout get() = view!!.findViewById(R.id.dashboardTabLayout)
