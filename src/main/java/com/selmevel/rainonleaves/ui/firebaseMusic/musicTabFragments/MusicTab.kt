/*
 * The two music tabs; pager positions 0 and 1 map to them in order.
 */
package com.selmevel.rainonleaves.ui.firebaseMusic.musicTabFragments

enum class MusicTab {
    AVAILABLE,
    DOWNLOADED
}
