/*
 * Commands a timer action can carry: start, pause or reset.
 */
package com.selmevel.rainonleaves.service.model

enum class TimerAction {
    START_TIMER,
    PAUSE_TIMER,
    RESET_TIMER
}
