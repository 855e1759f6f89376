/*
 * Runs a breathing exercise screen that switches between a stopped and a running mode, plays a
 * breathing GIF while running, and mirrors the music service's timer and playback state. onCreate
 * sets up the click listeners, registers three local broadcast receivers that onDestroy
 * unregisters, and restores the timer text from MusicPlayerService.timerState and TimerPrefs. The
 * start button moves between modes through beginExercise and resetExercise. Each hides the button,
 * then after 350 ms shows it with new text and sets the state, so the state lags the tap.
 * gifDrawable exists only after Glide delivers the GIF, so every stop call first checks
 * isInitialized.
 */
package com.selmevel.rainonleaves.ui.meditations.breathingExercise

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.selmevel.rainonleaves.preferences.TimerPrefs
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.ui.dashboard.playback.PlaybackStopper
import com.relaxsoul.oceansounds.R
import kotlinx.android.synthetic.main.activity_breathing_exercise.*
import me.cytelix.module.ad.AdTrait
import me.cytelix.module.ad.AdTraitImpl

class BreathingExerciseActivity : ROLActivity(), AdTrait by AdTraitImpl() {
    private val dashboard by lazy { PlaybackStopper(this) }

    /**
     * Changed only inside the delayed callbacks of beginExercise and resetExercise, so a tap
     * within 350 ms still sees the previous state.
     */
    private var state = ExerciseState.STOP
    private var timerMillis: Long = 0L
    /**
     * Starts at 0, copied from timerMillis, and is replaced only by the paused time that
     * restoreTimerDisplay reads.
     */
    private var savedTimeMillis: Long = timerMillis
    /**
     * Assigned only from the Glide listener when the GIF is ready, so no drawable exists before
     * the first load.
     */
    private lateinit var gifDrawable: GifDrawable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breathing_exercise)
        setupClickListeners()
        registerReceivers()
        // Runs after the receivers are registered, so a later updateTimer broadcast can overwrite
        // the restored text.
        restoreTimerDisplay()
    }

    private fun setupClickListeners() {
        btnStartExercise.setOnClickListener {
            // In STOP the button schedules the START state, halts any GIF still running and
            // reloads it from frame one. In START it halts the GIF and resets.
            if (getState() == ExerciseState.STOP) {
                beginExercise()
                if (this::gifDrawable.isInitialized && getGifDrawable().isRunning)
                    getGifDrawable().stop()
                loadBreathingGif()
            } else if (getState() == ExerciseState.START) {
                if (this::gifDrawable.isInitialized)
                    getGifDrawable().stop()
                resetExercise()
            }
        }
        imgBackPress.setOnClickListener { onBackPressed() }
        imgGlobalStop.setOnClickListener { dismissGlobalStop() }
    }

    /**
     * An empty or "resetTime" state hides the clock until an updateTimer broadcast shows it.
     * "pauseTime" shows the saved value, with 0L giving "00:00". Any other state leaves the text
     * for the updateTimer broadcasts to fill.
     */
    private fun restoreTimerDisplay() {
        if (MusicPlayerService.timerState == "resetTime" || MusicPlayerService.timerState == "") {
            txvTime.isGone = true
        } else if (MusicPlayerService.timerState == "pauseTime") {
            // Example: 3,725,000 ms gives seconds 5, minute 2 and hour 1, so showTime displays
            // "01:02".
            savedTimeMillis = TimerPrefs(this).getTimeWhenPaused(0L)
            val seconds = (savedTimeMillis / 1000).toInt() % 60
            val minute = ((savedTimeMillis / (1000 * 60)) % 60).toInt()
            // Hours wrap modulo 24, so a value of a day or more loses whole days.
            val hour = ((savedTimeMillis / (1000 * 60 * 60)) % 24).toInt()
            showTime(hour, minute, seconds)
        }
    }

    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(updateTimer, IntentFilter("updateTimer"))
            registerReceiver(globalStopIconState, IntentFilter("localReceiver"))
            registerReceiver(globalStopToggleFromNotification, IntentFilter("globalStopButtonState"))
        }
    }

    /**
     * The receivers touch this activity's views, so they are removed before the activity is torn
     * down.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).apply {
            unregisterReceiver(updateTimer)
            unregisterReceiver(globalStopIconState)
            unregisterReceiver(globalStopToggleFromNotification)
        }
        super.onDestroy()
    }

    override fun setup() {
        initAdTrait(this)
    }

    /**
     * Also runs right after onCreate. Every return to the screen stops the GIF and puts the
     * exercise back in STOP.
     */
    override fun onResume() {
        super.onResume()
        if (this::gifDrawable.isInitialized)
            gifDrawable.stop()
        resetExercise()
    }

    private fun showStartButton() {
        btnStartExercise.animate().scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(300)
        btnStartExercise.isVisible = true
    }

    private fun hideStartButton() {
        // The button becomes invisible at once while this 300 ms shrink runs; callers wait 350 ms
        // before showStartButton scales it back to 1.
        btnStartExercise.animate()
            .scaleX(0f)
            .scaleY(0f)
            .translationXBy(0f)
            .translationX(0f)
            .setDuration(300)
        btnStartExercise.isInvisible = true
    }

    private val updateTimer = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A missing or unknown timerAction changes nothing.
            when (intent.getStringExtra("timerAction")) {
                "startTime", "pauseTime" -> {
                    val timeMillis = intent.getLongExtra("timerInMillis", 0L)

                    val seconds = (timeMillis / 1000).toInt() % 60
                    val minute = ((timeMillis / (1000 * 60)) % 60).toInt()
                    val hour = ((timeMillis / (1000 * 60 * 60)) % 24).toInt()

                    showTime(hour, minute, seconds)
                    setTimeVisibility(View.VISIBLE)
                }
                "resetTime" -> {
                    setTimeVisibility(View.GONE)
                }
            }
        }
    }


    private val globalStopIconState = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A source counts as stopped when none is set or its state is not "play". The icon
            // shows if any source is playing.
            val isWallpaperStopped = MusicPlayerService.currentWallpaper?.let {
                MusicPlayerService.wallpaperState != "play"
            } ?: true
            val isMusicStopped = MusicPlayerService.currentMusic?.let {
                MusicPlayerService.musicState != "play"
            } ?: true
            val isMeditationStopped = MusicPlayerService.currentMeditation?.let {
                MusicPlayerService.meditationState != "play"
            } ?: true

            // Only a broadcast flagged fromExoPlayer can keep the icon up through globalAction;
            // every other broadcast treats that player as stopped.
            val isExoPlayerStopped = if (intent.extras!!.getBoolean("fromExoPlayer")) {
                intent.getStringExtra("globalAction") != "play"
            } else true

            if (isWallpaperStopped && isMusicStopped && isExoPlayerStopped && isMeditationStopped)
                imgGlobalStop.isGone = true
            else
                imgGlobalStop.isVisible = true
        }
    }

    private val globalStopToggleFromNotification = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // "pause" or "stop" hides the icon. Any other action, including a missing one, shows
            // it.
            if (intent.getStringExtra("action") == "pause" ||
                intent.getStringExtra("action") == "stop")
                imgGlobalStop.isGone = true
            else
                imgGlobalStop.isVisible = true
        }
    }

    private fun dismissGlobalStop() {
        imgGlobalStop.isGone = true
        // The icon is hidden before PlaybackStopper stops playback.
        dashboard.stopPlayback()
    }

    private fun beginExercise() {
        hideStartButton()
        // The 350 ms delay outlasts the 300 ms hide animation, so the button reappears with the
        // new label only after it has shrunk.
        btnStartExercise.postOnAnimationDelayed({
            showStartButton()
            btnStartExercise.text = "Stop"
            setState(ExerciseState.START)
        }, 350)
    }

    private fun resetExercise() {
        // Swaps the GIF view back for the heading that loadBreathingGif hid.
        loadGif.isGone = true
        txvExerciseHeading.isVisible = true
        hideStartButton()
        btnStartExercise.postOnAnimationDelayed({
            showStartButton()
            btnStartExercise.text = "Start"
            setState(ExerciseState.STOP)
        }, 350)
    }

    fun getState(): ExerciseState = state

    fun getGifDrawable(): GifDrawable = gifDrawable

    fun loadBreathingGif() {
        loadGif.isVisible = true
        txvExerciseHeading.isGone = true

        try {
            // The try covers only building the request. A failed load reaches onLoadFailed, whose
            // false return leaves Glide's default failure handling in place.
            com.bumptech.glide.Glide.with(this)
                    .asGif()
                    .load(R.raw.breathing_exercise)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE))
                    .listener(object : RequestListener<GifDrawable> {
                        override fun onResourceReady(
                            resource: GifDrawable,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // setGifDrawable returns Unit, so run only groups the block. The new
                            // resource is stopped if it is running and restarted from its first
                            // frame.
                            setGifDrawable(resource).run {
                                if (resource.isRunning)
                                    resource.stop()
                                getGifDrawable().startFromFirstFrame()
                            }
                            // Returning false lets Glide still put the drawable into loadGif.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }

                    })
                    .into(loadGif)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The superclass handles the back press first, then the GIF is stopped and the exercise reset.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (this::gifDrawable.isInitialized)
            gifDrawable.stop()
        resetExercise()
    }

    fun setGifDrawable(gifDrawable: GifDrawable) {
        this.gifDrawable = gifDrawable
    }

    fun showTime(hour: Int, minute: Int, seconds: Int) {
        val hourStr: String = if (hour < 10) "0$hour" else hour.toString()
        val minuteStr: String = if (minute < 10) "0$minute" else minute.toString()
        val secondsStr: String = if (seconds < 10) "0$seconds" else seconds.toString()
        // Under an hour the text is mm:ss; from an hour up it is hh:mm and seconds are dropped.
        // Example: 0, 5, 7 gives "05:07".
        if (hour == 0) {
            txvTime.text = "$minuteStr:$secondsStr"
        } else {
            txvTime.text = "$hourStr:$minuteStr"
        }
    }

    fun setState(state: ExerciseState) {
        this.state = state
    }

    private fun setTimeVisibility(visibility: Int) {
        txvTime.visibility = visibility
    }

    /**
     * Results of started activities are ignored here.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
