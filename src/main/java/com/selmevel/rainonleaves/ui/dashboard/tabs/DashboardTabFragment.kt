/*
 * Hosts the dashboard's bottom tab strip and the ViewPager of pages behind it, and uses the stored
 * meditation categories to decide whether a meditation tab appears. In onViewCreated the
 * categories are loaded first; that count then fixes the number of pages, the tab icons and the
 * tab-position-to-screen mapping used by setupTabListeners, onHiddenChanged and the select*Tab
 * methods. On each tab selection, a select*Tab method resets and rethemes the background through
 * the navigator and swaps the icons so only the chosen tab shows a pressed selector. onResume
 * separately shows or dismisses a banner ad based on the subscription preferences.
 */
package com.selmevel.rainonleaves.ui.dashboard.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.broadcast.dismissBannerAd
import com.selmevel.rainonleaves.broadcast.showBannerAd
import com.selmevel.rainonleaves.callbacks.DashboardTitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.removeAds
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.ui.background.BackgroundCallbacks
import com.selmevel.rainonleaves.ui.dashboard.pager.DashboardPagerAdapter
import com.selmevel.rainonleaves.ui.dashboard.pager.DashboardTab
import com.selmevel.rainonleaves.viewHelper.ViewPagerScrollDisabler
import kotlinx.android.synthetic.main.fragment_dashboard_tab.*

class DashboardTabFragment(
    private val callbacks: DashboardTitleCallbacks? = null,
    val navigator: BackgroundCallbacks? = null
) : Fragment() {

    // Filled once in onViewCreated; whether it is empty decides every later branch between the
    // 4-tab and 5-tab layouts, so it must not change after setupViewPager runs.
    val categories=ArrayList<Meditation_Categories>()
    private lateinit var viewPagerScrollDisabler: ViewPagerScrollDisabler

    // Starts false, is set true by the sound tab, and is set false by the marketplace and
    // meditation tabs; the timer and settings tabs leave it alone and pass it on as showDefault.
    var autoPlay=false

    // Lazy, and requireContext throws when the fragment is detached, so the first read must happen
    // while attached; here that first read is in onResume.
    private val permissionManager: SubscriptionPrefs by lazy {
        SubscriptionPrefs(requireContext())
    }
    // Resolved on first use, which is the category query in onViewCreated.
    val dbHelper: RoomDbHelper by lazy {
        RoomDbHelper.getDatabase()
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard_tab, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scroll disabler is only created when a context is available, and it is set to
        // intercept touches.
        context?.let {
            viewPagerScrollDisabler=ViewPagerScrollDisabler(it)
            viewPagerScrollDisabler.setTouchIntercept(true)
        }
        // Must run before setupViewPager because the tab count is derived from this list; the !!
        // means a null result from the DAO throws a NullPointerException here.
        categories.addAll(dbHelper.meditationCategoryDao.getAllMeditationCategories()!!)
        setupViewPager()
        setupTabListeners()
    }
    private fun setupViewPager() {
        // The meditation tab is only shown when there are meditation categories
        val tabs=if(categories.isEmpty()) 4 else 5
        // For example, three stored categories give 5 tabs and no categories give 4. The adapter
        // is only built when callbacks were supplied; otherwise it is null and the ViewPager has
        // no pages.
        val adapter = callbacks?.let { DashboardPagerAdapter(childFragmentManager,tabs,it) }

        dashboardViewPager.adapter = adapter
        // Setting the limit to the tab count keeps every page alive, so switching tabs does not
        // rebuild their fragments.
        dashboardViewPager.offscreenPageLimit = tabs
        dashboardTabLayout.setupWithViewPager(dashboardViewPager)
        // The ViewPager starts on page 0, so the sound icon starts pressed and all the others
        // start unpressed; each select*Tab method keeps this same icon order.
        if(tabs==4)
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_music_pressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }
        else
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_music_pressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_meditation_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }
    }

    private fun setupTabListeners() {

        // Keeps the tab strip in step when the user swipes pages; the resulting tab selection then
        // reaches onTabSelected below.
        dashboardViewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(dashboardTabLayout)
        )
        dashboardTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {

                // Moves the pager when a tab is tapped; after a swipe the pager is already on this
                // page.
                dashboardViewPager.currentItem = tab.position

                // Nothing below runs without a navigator, so in that case neither the background
                // nor the icons change on selection.
                navigator?.let {
                    // Positions mean different screens in the two layouts: with 4 tabs they are
                    // sound, marketplace, timer, settings; with 5 tabs meditation is inserted at
                    // position 2, pushing timer to 3 and settings to 4.
                    when(tab.position) {
                        0 -> {
                            autoPlay=true
                            selectSoundTab()

                        }
                        1 -> {
                            autoPlay=false
                            selectMarketplaceTab()

                        }
                        2 -> {
                            // For example, with no categories position 2 is the timer, and with
                            // categories it is meditation.
                            if(categories.isEmpty())
                            {
                                selectTimerTab()
                            }
                            else
                            {
                                autoPlay=false
                                selectMeditationTab()
                            }

                        }
                        3 -> {
                            if(categories.isEmpty())
                            {
                                selectSettingsTab()
                            }
                            else
                            {
                                selectTimerTab()
                            }

                        }
                        4 -> {
                            selectSettingsTab()
                        }
                    }

                }
            }


            // Unselecting and reselecting a tab need no work, because each selection redraws all
            // of the icons.
            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // When the fragment is shown again, the background theme is reapplied to match the
        // currently selected tab. Unlike the select*Tab methods, the background is not reset or
        // updated here.
        if (!isHidden) {

            navigator?.let { nav ->
                if(categories.isEmpty())
                {
                    when {
                        // Each !! requires the tab to exist, which holds only when the adapter
                        // produced the expected number of pages.
                        dashboardTabLayout.getTabAt(0)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.SOUND)

                        dashboardTabLayout.getTabAt(1)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.MARKETPLACE
                        )

                        dashboardTabLayout.getTabAt(2)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.TIMER
                        )

                        dashboardTabLayout.getTabAt(3)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.SETTINGS
                        )
                    }

                }
                else
                {
                    when {
                        dashboardTabLayout.getTabAt(0)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.SOUND
                        )

                        dashboardTabLayout.getTabAt(1)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.MARKETPLACE
                        )

                        dashboardTabLayout.getTabAt(2)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.MEDITATION
                        )

                        dashboardTabLayout.getTabAt(3)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.TIMER
                        )

                        dashboardTabLayout.getTabAt(4)!!.isSelected -> nav.setBackgroundTheme(
                            DashboardTab.SETTINGS
                        )
                    }
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()

        when {
            // A paused subscription is checked first, so the banner is shown even if removeAds is
            // also set; it is dismissed only when ads are removed and the subscription is not
            // paused.
            permissionManager.isSubsPaused ->
                showBannerAd(requireActivity(),10,0,200)

            permissionManager.removeAds -> dismissBannerAd(requireActivity())

            else -> showBannerAd(requireActivity(),10,0,200)
        }
    }

    // Sound is the only tab that sets autoPlay to true. It passes showDefault = true to the
    // background, then marks the music icon pressed in whichever layout is active.
    private fun selectSoundTab() {
        navigator?.apply {
            resetBackground()
            setBackgroundTheme(DashboardTab.SOUND)
            updateBackground(showDefault = true)
        }

        // The icon set must match the tab count chosen in setupViewPager, so both layouts are
        // handled here.
        if(categories.isEmpty())
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_pressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }
        else
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_pressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_meditation_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }

    }

    // Public, unlike the other selectors. It calls updateBackground with that method's default
    // argument, which is not set here.
    fun selectMarketplaceTab() {
        navigator?.apply {
            resetBackground()
            setBackgroundTheme(DashboardTab.MARKETPLACE)
            updateBackground()
        }
        if(categories.isEmpty())
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_pressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }
        else
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_pressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_meditation_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }

    }

    // Has no 4-tab branch because onTabSelected only calls it when categories exist, so tab 4 is
    // always present here.
    private fun selectMeditationTab() {
        navigator?.apply {
            resetBackground()
            setBackgroundTheme(DashboardTab.MEDITATION)
            updateBackground(true)
        }
        dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
        dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
            R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
        dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_meditation_pressed_selector)
        dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
        dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)



    }

    // showDefault follows the last value of autoPlay. For example, going from sound to timer
    // passes true, while going from marketplace to timer passes false.
    private fun selectTimerTab() {
        navigator?.apply {
            resetBackground()
            setBackgroundTheme(DashboardTab.TIMER)
            // The qualified this is needed because inside apply a bare name would be looked up on
            // the navigator first.
            updateBackground(showDefault = this@DashboardTabFragment.autoPlay)
        }
        if(categories.isEmpty())
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_pressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }
        else
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_meditation_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_pressed_selector)
            dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_unpressed_selector)
        }


    }

    // Works like the timer selector: the background gets the current autoPlay value, and only the
    // settings icon, at position 3 or 4 depending on the layout, gets the pressed selector.
    private fun selectSettingsTab() {
        navigator?.apply {
            resetBackground()
            setBackgroundTheme(DashboardTab.SETTINGS)
            updateBackground(showDefault = this@DashboardTabFragment.autoPlay)
        }
        if(categories.isEmpty())
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_pressed_selector)
        }
        else
        {
            dashboardTabLayout.getTabAt(0)?.icon= ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_music_unpressed_selector)
            dashboardTabLayout.getTabAt(1)?.icon= ContextCompat.getDrawable(requireContext(),
                R.drawable.bottom_nav_menu_marketplace_unpressed_selector)
            dashboardTabLayout.getTabAt(2)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_meditation_unpressed_selector)
            dashboardTabLayout.getTabAt(3)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_timer_unpressed_selector)
            dashboardTabLayout.getTabAt(4)?.icon=ContextCompat.getDrawable(requireContext(),R.drawable.bottom_nav_menu_setting_pressed_selector)
        }


    }

    // Adds nothing beyond the superclass behaviour.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
