package com.selmevel.rainonleaves.callbacks

interface DashboardTitleCallbacks {
    /**
     * Only title is required; omitted arguments mean no background url and not from a meditation.
     */
    fun updateDashboardTitleAndBackground(
        title: String,
        backgroundUrl: String? = null,
        fromMeditation: Boolean = false
    )
}
