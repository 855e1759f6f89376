/*
 * A closed set of three content kinds; a when over it must cover all three.
 */
package com.selmevel.rainonleaves.data.types

enum class ContentType {
    WALLPAPER, LOCAL, PROMOTION
}
