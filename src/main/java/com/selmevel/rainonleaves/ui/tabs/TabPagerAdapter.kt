/*
 * Collects fragments, titles and image URLs in three parallel lists, and serves the fragments to a
 * FragmentPagerAdapter in the order they were added. A title already present makes addFragment
 * ignore the whole call, so titles act as unique keys.
 */
package com.selmevel.rainonleaves.ui.tabs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val fragments: ArrayList<Fragment> = ArrayList()
    private val titles: ArrayList<String> = ArrayList()
    /**
     * Filled at the same index as fragments and titles.
     */
    private val imageUrls: ArrayList<String> = ArrayList()


    fun addFragment(fragment: Fragment, title: String, backgroundImageUrlXXHDPI: String) {
        if (!titles.contains(title)) {
            fragments.add(fragment)
            titles.add(title)
            imageUrls.add(backgroundImageUrlXXHDPI)
        }

    }
    /**
     * position must be below getCount, or the list lookup throws.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
