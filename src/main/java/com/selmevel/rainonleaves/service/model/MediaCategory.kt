/*
 * Media kinds an action can target, with BOTH as a combined choice.
 */
package com.selmevel.rainonleaves.service.model

enum class MediaCategory {
    MUSIC,
    WALLPAPER,
    MEDITATION,
    BOTH
}
