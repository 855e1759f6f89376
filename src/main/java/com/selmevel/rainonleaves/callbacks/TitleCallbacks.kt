package com.selmevel.rainonleaves.callbacks

/**
 * No title is passed; implementers work out the new title themselves.
 */
interface TitleCallbacks {
    fun refreshTitle()
}
