/*
 * Finds the tab strip and pager inside the fragment's view on each access; view!! throws before
 * that view is created or after it is destroyed.
 */
package kotlinx.android.synthetic.main.fragment_firebase_musics

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.relaxsoul.oceansounds.R

val Fragment.frgMusic_tabLayout: TabLayout get() = view!!.findViewById(R.id.frgMusic_tabLayout)
val Fragment.frgMusic_viewPager: ViewPager get() = view!!.findViewById(R.id.frgMusic_viewPager)
