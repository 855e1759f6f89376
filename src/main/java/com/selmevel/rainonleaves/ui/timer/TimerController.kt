/*
 * Runs a one-second CountDownTimer for playback and publishes each tick as remaining milliseconds
 * in LiveData and as a local "updateTimer" broadcast. The broadcast's action mirrors
 * MusicPlayerService.timerState. createTimer must run before startTimer, because countDownTimer is
 * lateinit. When a tick finds one second or less remaining, it calls onPlaybackStopped instead of
 * broadcasting. stopTimer either keeps the remaining time for a pause or zeroes it for a reset,
 * then cancels the countdown.
 */
package com.selmevel.rainonleaves.ui.timer

import android.content.Intent
import android.os.CountDownTimer
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.callback.PlaybackCallbacks
import com.selmevel.rainonleaves.service.MusicPlayerService

class TimerController(
    private val musicPlayerService: MusicPlayerService,
    private val serviceTimerInterface: PlaybackCallbacks
) {

    lateinit var countDownTimer: CountDownTimer
    private var timeLeftInMillis: Long = 0
    private var seconds = 0
    private var minutes = 0
    private var hours = 0

    val timeLiveData = MutableLiveData<Long>()
    val actionLiveData = MutableLiveData<String>()


    fun startTimer() {
        // Throws UninitializedPropertyAccessException if createTimer has not assigned the timer
        // yet.
        countDownTimer.start()
    }

    fun stopTimer() {
        val intent = Intent("updateTimer")
        // A pause sends the remaining milliseconds so the countdown can later be rebuilt from
        // them; every other state is reported as a reset with 0.
        when (MusicPlayerService.timerState) {
            "pauseTime" -> {
                actionLiveData.value= "pauseTime"
                intent.putExtra("timerAction", "pauseTime")
                intent.putExtra("timerInMillis", timeLeftInMillis)
            }
            else -> {
                intent.putExtra("timerAction", "resetTime")
                intent.putExtra("timerInMillis", 0)
                timeLiveData.value = 0
                actionLiveData.value= "resetTime"
            }
        }
        LocalBroadcastManager.getInstance(musicPlayerService).sendBroadcast(intent)
        // If createTimer never ran, reading the lateinit timer throws, and the exception is
        // swallowed here; the broadcast above has already been sent.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {

        }
    }

    fun getTimerActionLiveData(): MutableLiveData<String> {
        return actionLiveData
    }

    fun getRunningTimeLiveData(): MutableLiveData<Long>? {
        // Returns null while the timer is in the reset state, so callers must handle a missing
        // LiveData.
        return if (MusicPlayerService.timerState != "resetTime")
            timeLiveData
        else
            null
    }

    fun broadcastTimeLeft() {
        //  Convert MilliSeconds into time
        seconds = (timeLeftInMillis / 1000).toInt() % 60
        minutes = ((timeLeftInMillis / (1000 * 60)) % 60).toInt()
        hours = ((timeLeftInMillis / (1000 * 60 * 60)) % 24).toInt()

        // Ticks arrive roughly 1000 ms apart, so the last tick can report either 0 or 1 whole
        // second; both count as finished.
        if ((hours == 0 && minutes == 0 && seconds == 0) ||
            (hours == 0 && minutes == 0 && seconds == 1)
        ) {
            serviceTimerInterface.onPlaybackStopped()

        } else {
            val intent = Intent("updateTimer")
            when (MusicPlayerService.timerState) {
                "startTime" -> {
                    intent.putExtra("timerAction", "startTime")
                    intent.putExtra("timerInMillis", timeLeftInMillis)
                }
                "pauseTime" -> {
                    intent.putExtra("timerAction", "pauseTime")
                    intent.putExtra("timerInMillis", timeLeftInMillis)
                }
                else -> {
                    intent.putExtra("timerAction", "resetTime")
                    intent.putExtra("timerInMillis", 0)
                }
            }
            LocalBroadcastManager.getInstance(musicPlayerService).sendBroadcast(intent)
        }
        Log.i("serviceTimer", "$hours h - $minutes m - $seconds s ")
    }

    fun createTimer(millis: Long) {
        timeLeftInMillis = millis
        //   CountDownTimer
        countDownTimer = object : CountDownTimer(timeLeftInMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                setTimeLeftInMillis(millisUntilFinished)

                // Observers see "startTime" and then the service's current state on every tick.
                actionLiveData.value= "startTime"
                timeLiveData.value = millisUntilFinished
                actionLiveData.value= MusicPlayerService.timerState

                broadcastTimeLeft()
            }

            // onFinish only cancels. Stopping playback depends on a tick reaching the 0–1 s branch
            // of broadcastTimeLeft.
            override fun onFinish() {
                countDownTimer.cancel()
            }
        }
    }


    fun setTimeLeftInMillis(millis: Long) {
        timeLeftInMillis = millis
    }
}
