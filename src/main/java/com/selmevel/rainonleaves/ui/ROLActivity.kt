/*
 * A base activity that binds to the music player service on each start and, once connected,
 * rebroadcasts the service's current wallpaper, music, meditation and timer state as local
 * broadcasts. The connection callback reads the three players and their items, subscribes to the
 * timer LiveData, then sends one timer intent, up to three per-item intents and one global
 * play/stop intent. onStart binds, re-enters immersive mode and initializes billing. onStop
 * unbinds and stops the service when all three players are idle and timerAction is not
 * "startTime". The musicService, bound and timerAction fields are shared between the connection
 * callbacks and the lifecycle methods.
 */
package com.selmevel.rainonleaves.ui

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.Observer
import androidx.lifecycle.LifecycleObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.immersive.FullscreenController
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.ui.audio.VolumeWarning
import com.selmevel.rainonleaves.ui.subscription.SubscriptionBilling
import me.cytelix.core.TraitActivity

abstract class ROLActivity : TraitActivity(), LifecycleObserver {

    /**
     * Null until the first connection. It is not cleared on disconnect or in onStop, so onStop's
     * stop check works on the service from the last connection.
     */
    var musicService: MusicPlayerService? = null
    /**
     * Set true both when bindService reports success and when the connection arrives. Only
     * onServiceDisconnected sets it false.
     */
    var bound = false
    /**
     * Holds the last value delivered by the timer's action LiveData. onStop compares it with
     * "startTime" to keep the service alive while a timer runs.
     */
    var timerAction: String = ""

    /**
     * Opened on first access, not when the activity is created.
     */
    val database: RoomDbHelper by lazy { RoomDbHelper.getDatabase() }
    private val appImmersiveMode: FullscreenController by lazy { FullscreenController(window) }
    private val appSubscription: SubscriptionBilling by lazy { SubscriptionBilling(this) }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // A binder of another type casts to null and leaves musicService null. Every read
            // below then yields null, so the timer intent carries 0L, no item intents are sent and
            // the global intent says "stop".
            val binderBridge = iBinder as? MusicPlayerService.LocalBinder
            musicService = binderBridge?.service
            bound = true

            // get player status
            var counter = 0L
            val playingWallpaper: Wallpapers? = musicService?.playingWallpaper
            val playingMusic: Musics? = musicService?.playingMusic
            val playingMeditation: Meditations? = musicService?.playingMeditation
            val wallpaperPlayer = musicService?.wallpaperPlayer
            // These are nullable Booleans, null when the service or player is missing. The checks
            // below use == true, so null counts as not playing.
            val wallpaperIsPlaying = wallpaperPlayer?.isPlaying()
            val musicPlayer = musicService?.musicPlayer
            val musicIsPlaying = musicPlayer?.isPlaying()
            val meditationPlayer = musicService?.meditationPlayer
            val meditationIsPlaying = meditationPlayer?.isPlaying()

            // get timer status
            val timerObserver = object : Observer<Long> {
                override fun onChanged(t: Long) {
                    // counter is a captured local, so values delivered after the timer intent is
                    // sent never reach that intent.
                    counter = t
                }
            }
            // Observers are tied to this activity's lifecycle; those of an earlier connection are
            // removed first, so they do not pile up. The counter and timerAction below hold only
            // what was delivered before the intent is built; otherwise they stay 0L and the
            // previous timerAction.
            musicService?.timerController?.getRunningTimeLiveData()?.removeObservers(this@ROLActivity)
            musicService?.timerController?.getRunningTimeLiveData()?.observe(this@ROLActivity, timerObserver)

            val timerActionObserver = object : Observer<String> {
                override fun onChanged(t: String) {
                    timerAction = t
                }
            }
            musicService?.timerController?.getTimerActionLiveData()?.removeObservers(this@ROLActivity)
            musicService?.timerController?.getTimerActionLiveData()?.observe(this@ROLActivity, timerActionObserver)

            // restore timer status
            val timerUpdateIntent = Intent("updateTimer")
            timerUpdateIntent.putExtra("timerAction", timerAction)
            timerUpdateIntent.putExtra("timerInMillis", counter)
            timerUpdateIntent.let { updateTimerIntent ->
                LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(updateTimerIntent)
            }

            // restore current wallpaper selection and play state
            var wallpaperAction = ""
            // Sent only when the service has a current wallpaper. Otherwise wallpaperAction stays
            // "" and does not count toward the global play state.
            playingWallpaper?.let {
                if (wallpaperIsPlaying == true) {
                    // A new VolumeWarning is made for each playing item, so with two players
                    // playing checkVolume runs twice.
                    VolumeWarning(this@ROLActivity).checkVolume()
                    wallpaperAction = "play"
                } else {
                    wallpaperAction = "stop"
                }
                val wallpaperUpdateIntent = Intent("localReceiver")
                wallpaperUpdateIntent.putExtra("wallpaperId", it.wallpapersId)
                wallpaperUpdateIntent.putExtra("action", wallpaperAction)
                wallpaperUpdateIntent.let { updateWallpaperIntent ->
                    LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(updateWallpaperIntent)
                }
            }

            // restore current music selection and play state
            var musicAction = ""
            var meditationAction = ""
            playingMusic?.let {
                if (musicIsPlaying == true) {
                    VolumeWarning(this@ROLActivity).checkVolume()
                    musicAction = "play"
                } else {
                    musicAction = "stop"
                }
                val musicUpdateIntent = Intent("localMusicBroadcast")
                // Receivers get the Musics item's categoryId under the musicId key.
                musicUpdateIntent.putExtra("musicId", it.categoryId)
                musicUpdateIntent.putExtra("action", musicAction)
                musicUpdateIntent.let { updateMusicIntent ->
                    LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(updateMusicIntent)
                }
            }

            // restore current meditation selection and play state
            playingMeditation?.let {
                // meditationAction feeds both the meditation intent and the global play state below.
                if (meditationIsPlaying == true) {
                    VolumeWarning(this@ROLActivity).checkVolume()
                    meditationAction = "play"
                } else {
                    meditationAction = "stop"
                }
                val meditationUpdateIntent = Intent("localMeditationBroadcast")
                meditationUpdateIntent.putExtra("meditationId", it.meditationId)
                meditationUpdateIntent.putExtra("action", meditationAction)
                meditationUpdateIntent.let { updateMeditationIntent ->
                    LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(updateMeditationIntent)
                }
            }

            // restore global play state
            if (wallpaperAction == "play"
                || musicAction == "play"
                || meditationAction == "play") {
                // Any one of the three actions being "play" yields a global "play". For example, a
                // stopped wallpaper, playing music and no meditation give "play". This uses the
                // same "localReceiver" action as the wallpaper intent and is told apart by the
                // globalAction extra.
                val globalPlayUpdateIntent = Intent("localReceiver")
                globalPlayUpdateIntent.putExtra("globalAction", "play")
                globalPlayUpdateIntent.let {
                    LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(it)
                }
            } else {
                // Reached when every action is "stop" or "", which includes the case where the
                // service has no items loaded at all.
                val globalPlayUpdateIntent = Intent("localReceiver")
                globalPlayUpdateIntent.putExtra("globalAction", "stop")
                globalPlayUpdateIntent.let {
                    LocalBroadcastManager.getInstance(this@ROLActivity).sendBroadcast(it)
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Only the flag is reset; musicService keeps the old reference, which onStop still
            // reads.
            bound = false
        }
    }

    private fun applyImmersiveMode() {
        appImmersiveMode.enterImmersiveMode()
    }

    fun bindToService(serviceIntent: Intent) {
        // Without BIND_AUTO_CREATE this bind does not create the service; the connection arrives
        // only once the service is running. It is registered either way, so onStop unbinds it.
        if (bindService(serviceIntent, serviceConnection, BIND_NOT_FOREGROUND)) bound = true
    }

    override fun onStart() {
        super.onStart()
        // An explicit intent naming the service class, so only MusicPlayerService is bound.
        val serviceIntent = Intent(this, MusicPlayerService::class.java)
        bindToService(serviceIntent)
        applyImmersiveMode()
        // Runs on every start, not just the first.
        appSubscription.initialize()
    }

    override fun onStop() {
        if (bound) {
            // Unbinding comes before the stop check, and the check still reads the service kept
            // from the connection.
            unbindService(serviceConnection)
        }

        // stop the service when nothing is playing and no timer is running
        musicService?.let {
            // All three players must be idle and the last timer action must differ from
            // "startTime". For example, a running timer with every player idle keeps the service
            // alive, while the same idle players with timerAction "" stop it.
            if (!it.wallpaperPlayer.isPlaying() && !it.musicPlayer.isPlaying()
                    && !it.meditationPlayer.isPlaying()
                    && timerAction != "startTime") {
                // Passing true also removes the foreground notification before stopSelf ends the
                // service.
                it.stopForeground(true)
                it.stopSelf()
            }
        }
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is entered again each time the window regains focus, in addition to the
        // call in onStart.
        if (hasFocus) {
            applyImmersiveMode()
        }
    }
}
