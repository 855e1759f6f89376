/*
 * Supplies the fragments of a two-tab music pager: position 0 builds a MusicFragment for the
 * AVAILABLE tab and position 1 one for the DOWNLOADED tab, both sharing one TitleCallbacks. The
 * page count comes from the constructor, so any tabCount above 2 makes getItem throw for the extra
 * positions.
 */
package com.selmevel.rainonleaves.ui.firebaseMusic.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.ui.firebaseMusic.musicTabFragments.MusicFragment
import com.selmevel.rainonleaves.ui.firebaseMusic.musicTabFragments.MusicTab

class MusicPagerAdapter(
    fm: FragmentManager,
    private val tabCount: Int,
    private val musicViewPagerCallback: TitleCallbacks
) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> MusicFragment(MusicTab.AVAILABLE, musicViewPagerCallback)
            1 -> MusicFragment(MusicTab.DOWNLOADED, musicViewPagerCallback)
            else -> throw IllegalArgumentException("Tab Type not defined")
        }
    }

    override fun getCount(): Int {
        return tabCount
    }

}
