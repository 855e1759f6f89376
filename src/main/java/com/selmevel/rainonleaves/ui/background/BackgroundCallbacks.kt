package com.selmevel.rainonleaves.ui.background

import com.selmevel.rainonleaves.ui.dashboard.pager.DashboardTab

interface BackgroundCallbacks {
    fun setBackgroundTheme(currentTab: DashboardTab)
    fun resetBackground()
    /**
     * Both flags default to false, so a bare updateBackground() neither animates nor clears.
     */
    fun updateBackground(animate: Boolean = false, clear: Boolean = false)
}
