/*
 * Holds a minute count as a serializable value that defaults to zero.
 */
package com.selmevel.rainonleaves.ui.timer.model

import java.io.Serializable

data class MinuteTimeModel(
    val minuteTime: Int = 0
) : Serializable
