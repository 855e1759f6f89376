/*
 * A Serializable, Gson-annotated timer command that pairs a TimerAction with an optional timer
 * value whose unit is not fixed here.
 */
package com.selmevel.rainonleaves.service.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimerActionModel(
    @SerializedName("timerValue")
    val timerValue: Long?,
    @SerializedName("timerAction")
    val timerAction: TimerAction) : Serializable {

}
