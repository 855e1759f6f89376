/*
 * Hosts a tabbed music pager in which the tab strip and the ViewPager follow each other, and lets
 * other screens switch pager touch handling through a local broadcast. The receiver is registered
 * in onCreate and removed in onDestroy, so it listens for the fragment's whole life, not only
 * while its view exists. In onViewCreated the tab listeners are wired before the adapter is set.
 * Without a callback no adapter is set and the pager stays empty.
 */
package com.selmevel.rainonleaves.ui.firebaseMusic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.ui.firebaseMusic.adapter.MusicPagerAdapter
import com.selmevel.rainonleaves.viewHelper.ViewPagerScrollDisabler
import com.relaxsoul.oceansounds.R
import kotlinx.android.synthetic.main.fragment_firebase_musics.*

class MusicPagerFragment(private var callback: TitleCallbacks? = null) : Fragment() {
    // The last tab the user selected. It is only written here.
    private var onPage: Int = 0
    private val viewPagerTouchIntercept: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing extra counts as false.
            val turnScrollOff = intent.getBooleanExtra("seekbarTouch", false)
            // Each broadcast builds a new ViewPagerScrollDisabler for the receiving context and
            // passes it the flag.
            context?.let { ViewPagerScrollDisabler(it).setTouchIntercept(turnScrollOff) }
        }
    }

    private fun registerTouchIntercept() {
        // LocalBroadcastManager only delivers broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            viewPagerTouchIntercept,
            IntentFilter("viewPagerTouchIntercept")
        )
    }

    private fun unregisterTouchIntercept() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(viewPagerTouchIntercept)
    }

    override fun onDestroy() {
        // onDestroy runs while the fragment is still attached, so requireContext here does not
        // throw.
        unregisterTouchIntercept()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerTouchIntercept()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_firebase_musics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()
        setupViewPager()
    }

    private fun setupViewPager() {
        var adapter: MusicPagerAdapter? = null
        // callback comes only from the constructor. A fragment built through the no-argument form
        // gets null here and ends up with no adapter.
        if (callback != null) {
            adapter = MusicPagerAdapter(
                childFragmentManager,
                frgMusic_tabLayout.tabCount,
                callback!!
            )
        }
        frgMusic_viewPager.setAdapter(adapter)
    }

    private fun setupTabs() {
        // Swipes in the pager move the tab indicator. The listener below maps tab taps back to
        // pages.
        frgMusic_viewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                frgMusic_tabLayout
            )
        )
        frgMusic_tabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                frgMusic_viewPager.currentItem = tab.position
                onPage = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // not needed
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                // not needed
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
