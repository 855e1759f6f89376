package com.selmevel.rainonleaves.ui.background

import com.selmevel.rainonleaves.ui.dashboard.pager.DashboardTab

interface BackgroundCallbacks {
    fun setBackgroundTheme(currentTab: DashboardTab)
    fun resetBackground()
    /**
     * Both flags default to false, so a bare updateBackground() shows neither the
     * meditation nor the default background.
     */
    fun updateBackground(fromMeditation: Boolean = false, showDefault: Boolean = false)
}
