/*
 * Builds the dashboard's tab pages for a FragmentPagerAdapter, which asks getCount for the page
 * total and getItem for each page by index. The tab count given at construction picks between a
 * four-page and a five-page layout. Both category pages share one title callback.
 */
package com.selmevel.rainonleaves.ui.dashboard.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selmevel.rainonleaves.callbacks.DashboardTitleCallbacks
import com.selmevel.rainonleaves.ui.categories.CategoriesPagerFragment
import com.selmevel.rainonleaves.ui.marketplace.MeditationCategoriesFragment
import com.selmevel.rainonleaves.ui.settings.SettingsFragment
import com.selmevel.rainonleaves.ui.timer.TimerFragment

class DashboardPagerAdapter(
    fm: FragmentManager,
    private var tabCount: Int,
    private var dashboardPagerCallback: DashboardTitleCallbacks
) : FragmentPagerAdapter(fm) {

    /**
     * The pager only asks getItem for indices from 0 to this count minus one.
     */
    override fun getCount(): Int = tabCount

    /**
     * With four tabs the meditation categories page is left out:
     * local and online categories, then timer and settings.
     * Otherwise the meditation categories page sits at index 2.
     */
    override fun getItem(i: Int): Fragment {
        // Only a count of exactly 4 selects the shorter layout. Every other count uses the
        // five-page order, and an index past its last branch throws.
        return if (tabCount == 4) {
            when (i) {
                // Both category pages are the same fragment type. Only the ContentSource passed in
                // tells them apart.
                0 -> CategoriesPagerFragment(dashboardPagerCallback, ContentSource.LOCAL)
                1 -> CategoriesPagerFragment(dashboardPagerCallback, ContentSource.ONLINE)
                2 -> TimerFragment.newInstance()
                3 -> SettingsFragment.newInstance()
                else -> throw IllegalArgumentException("Tab not defined")
            }
        } else {
            when (i) {
                0 -> CategoriesPagerFragment(dashboardPagerCallback, ContentSource.LOCAL)
                1 -> CategoriesPagerFragment(dashboardPagerCallback, ContentSource.ONLINE)
                2 -> MeditationCategoriesFragment.create()
                3 -> TimerFragment.newInstance()
                4 -> SettingsFragment.newInstance()
                else -> throw IllegalArgumentException("Tab not defined")
            }
        }
    }
}
