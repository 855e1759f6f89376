package com.selmevel.rainonleaves.callbacks

interface DashboardTitleCallbacks {
    /**
     * Only title is required; omitted arguments mean a null subtitle and no animation.
     */
    fun updateDashboardTitleAndBackground(
        title: String,
        subtitle: String? = null,
        animate: Boolean = false
    )
}
