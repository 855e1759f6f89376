package com.selmevel.rainonleaves.callbacks

/**
 * Lets the lists restart the dashboard's count of back presses after a tap on one of their items.
 */
interface TitleCallbacks {
    fun resetBackPressCount()
}
