/*
 * Holds an hour count as a serializable value that defaults to zero.
 */
package com.selmevel.rainonleaves.ui.timer.model

import java.io.Serializable

data class HourTimeModel(
    val hourTime: Int = 0
) : Serializable
