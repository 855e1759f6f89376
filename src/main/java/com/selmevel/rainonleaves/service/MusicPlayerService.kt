/*
 * Runs a foreground service that plays three separate sound channels (wallpaper, music and
 * meditation), each through its own PlaybackHelper, next to a TimerController. Commands come in
 * through onStartCommand in one of two forms. An intent action string handles volume, progress,
 * delete, timer and close requests. A serialized MediaActionModel is routed by category to the
 * per-channel play, pause and stop handlers. The loaded items and the play/pause/stop and timer
 * state strings live in the companion object, and the media handlers keep them in step with the
 * players while rebuilding the foreground notification under id 101. Audio focus changes pause,
 * resume or duck the playing channels and are broadcast locally.
 */
package com.selmevel.rainonleaves.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.broadcast.MeditationKeys
import com.selmevel.rainonleaves.callback.PlaybackCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.notification.NotificationHelper
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.service.model.TimerAction
import com.selmevel.rainonleaves.service.model.TimerActionModel
import com.selmevel.rainonleaves.ui.audio.VolumeWarning
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.timer.TimerController

/**
 * The service registers itself as the audio focus listener, so the same instance is passed to both
 * requestAudioFocus and abandonAudioFocus. It also receives playback callbacks through
 * onPlaybackStopped.
 */
class MusicPlayerService : Service(), AudioManager.OnAudioFocusChangeListener,
    PlaybackCallbacks {
    private var wallpaperSoundPath: String? = null
    private var musicSoundPath: String? = null
    private var meditationSoundPath: String? = null
    /**
     * These hold each channel's volume from before ducking. A value is written only when that
     * channel was playing above duckVolume at a can-duck loss, and it is read back on the next
     * AUDIOFOCUS_GAIN.
     */
    private var savedWallpaperVolume = 0
    private var savedMusicVolume = 0
    private var savedMeditationVolume = 0
    /**
     * This is set when at least one channel was actually lowered during a can-duck loss. It is
     * cleared on the next gain, so saved volumes are restored at most once per duck.
     */
    private var volumeDucked = false
    private val ready = true
    /**
     * Created in onCreate, so onBind hands out null only if it is called before onCreate has run.
     */
    private var binder: LocalBinder? = null
    // Volume applied to playing sounds while another app holds transient focus
    private var duckVolume = 8
    // Wallpaper, music and meditation: which ones the last focus loss paused, for the next gain
    private var pausedByFocus = listOf(false, false, false)
    /**
     * All four are built in the init block, one PlaybackHelper per channel. Outside code can read
     * them but cannot replace them.
     */
    var wallpaperPlayer: PlaybackHelper
        private set
    var musicPlayer: PlaybackHelper
        private set
    var meditationPlayer: PlaybackHelper
        private set
    var timerController: TimerController
        private set

    /**
     * Instance-level read access to the companion's current items, which every instance shares.
     */
    val playingWallpaper: Wallpapers?
        get() = currentWallpaper
    val playingMusic: Musics?
        get() = currentMusic
    val playingMeditation: Meditations?
        get() = currentMeditation

    /**
     * Gives bound clients a direct reference to the service instance, so they can reach the
     * players and the playing items.
     */
    class LocalBinder(val service: MusicPlayerService) : Binder()
    /**
     * Each focus change updates the players and then broadcasts "exoPlayerAudioFocus" with a
     * focusChangeState extra. For a focus code not listed below, the broadcast still goes out,
     * only without that extra.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        val intent: Intent = Intent("exoPlayerAudioFocus")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                intent.putExtra("focusChangeState", "audioFocusGained")
                resumeAll()
                // resumeAll runs first, so channels it just resumed are already "play" here and
                // get their saved volume back.
                if (volumeDucked) {
                    volumeDucked = false
                    if (wallpaperState == "play") {
                        wallpaperPlayer!!.setVolume(savedWallpaperVolume)
                    }
                    if (musicState == "play") {
                        musicPlayer!!.setVolume(savedMusicVolume)
                    }
                    if (meditationState == "play") {
                        meditationPlayer!!.setVolume(savedMeditationVolume)
                    }
                }
            }
            // Permanent and transient loss both pause what plays. AUDIOFOCUS_GAIN resumes through
            // resumeAll.
            AudioManager.AUDIOFOCUS_LOSS -> {
                intent.putExtra("focusChangeState", "audioFocusLoss")
                pauseAll()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                intent.putExtra("focusChangeState", "audioLossTransient")
                pauseAll()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                intent.putExtra("focusChangeState", "loddTransientDuck")
                if (wallpaperState == "play") {
                    // Ducking only lowers a channel that is louder than duckVolume. For example, a
                    // music volume of 15 is saved as 15 and set to 8, while a volume of 5 is left
                    // alone and does not set volumeDucked.
                    if (wallpaperPlayer!!.getVolume() > duckVolume) {
                        savedWallpaperVolume = wallpaperPlayer!!.getVolume()
                        volumeDucked = true
                        wallpaperPlayer!!.setVolume(duckVolume)
                    }
                }
                if (musicState == "play") {
                    if (musicPlayer!!.getVolume() > duckVolume) {
                        savedMusicVolume = musicPlayer!!.getVolume()
                        volumeDucked = true
                        musicPlayer!!.setVolume(duckVolume)
                    }
                }
                if (meditationState == "play") {
                    if (meditationPlayer!!.getVolume() > duckVolume) {
                        savedMeditationVolume = meditationPlayer!!.getVolume()
                        volumeDucked = true
                        meditationPlayer!!.setVolume(duckVolume)
                    }
                }
            }
        }
        /**
         * Sent through LocalBroadcastManager, so only receivers in this app's process see it.
         */
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    /**
     * Asks for permanent focus on STREAM_MUSIC from onCreate and again at each play command, since
     * a permanent loss takes it away. The result is only logged, so playback goes ahead even if
     * focus is refused.
     */
    private fun requestAudioFocus() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val result = audioManager.requestAudioFocus(
            this,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i("audioFocus", "granted")
        }
    }

    /**
     * Any exception is printed and swallowed, so onDestroy still goes on to super.onDestroy.
     */
    private fun abandonAudioFocus() {
        try {
            val audioManager: AudioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            audioManager.abandonAudioFocus(this)
            Log.i("audioFocus", "released")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Focus is requested before anything plays. On Android O and later the main notification is
     * shown at once through startForeground with id 101, the same id every later notification
     * update reuses.
     */
    override fun onCreate() {
        super.onCreate()
        requestAudioFocus()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notification =
                NotificationHelper(this).buildMainNotification()
            startForeground(
                101,
                notification
            )
        }
        binder = LocalBinder(this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * All three players are released and the timer stopped before focus is abandoned. The
     * companion state is not cleared here.
     */
    override fun onDestroy() {
        wallpaperPlayer.release()
        musicPlayer.release()
        meditationPlayer.release()
        timerController.stopTimer()
        abandonAudioFocus()
        super.onDestroy()
    }

    /**
     * A null intent, which START_STICKY can deliver after the system restarts the service, skips
     * all handling and only returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.getAction() != null) {
                // A matching action string is handled alone and returns at once, so neither the
                // MediaActionModel path nor the idle check below runs for these actions.
                when (intent.getAction()) {
                    "updateMeditationProgress" -> {
                        applyMeditationVolume(intent)
                        return START_STICKY
                    }
                    "delete" -> {
                        deleteWallpaper(intent)
                        return START_STICKY
                    }
                    "deleteMusic" -> {
                        deleteMusic(intent)
                        return START_STICKY
                    }
                    "timerAction" -> {
                        handleTimerAction(intent)
                        return START_STICKY
                    }
                    "updateVolume" -> {
                        applyWallpaperVolume(intent)
                        return START_STICKY
                    }
                    "close" -> {
                        closePlayer()
                        return START_STICKY
                    }
                    "updateMusicVolume" -> {
                        applyMusicVolume(intent)
                        return START_STICKY
                    }
                }
            }

            // The cast yields null for a missing or different extra, and then no media handler
            // runs.
            val mediaActionModel =
                intent.getSerializableExtra("mediaActionModel") as? MediaActionModel
            if (mediaActionModel != null) {
                // Focus is requested again on every play, because a permanent loss takes it away
                // and is not followed by a gain.
                if (mediaActionModel.mediaAction == MediaAction.PLAY_MEDIA) requestAudioFocus()
                when (mediaActionModel.categoryActions) {
                    MediaCategory.WALLPAPER -> {
                        handleWallpaperCommand(mediaActionModel, intent)
                    }
                    // BOTH applies the same action to all three channels in the order wallpaper,
                    // music, meditation. Each handler rebuilds the notification, so the last one
                    // shown is meditation's.
                    MediaCategory.BOTH -> {
                        handleWallpaperCommand(mediaActionModel, intent)
                        handleMusicCommand(mediaActionModel, intent)
                        handleMeditationCommand(mediaActionModel, intent)
                    }
                    MediaCategory.MUSIC -> {
                        handleMusicCommand(mediaActionModel, intent)
                    }
                    MediaCategory.MEDITATION -> {
                        handleMeditationCommand(mediaActionModel, intent)
                    }
                }
            }
            // The service stops only when every state holds exactly these idle values. The initial
            // "" values do not count as idle: after playing and stopping only music,
            // wallpaperState is still "", so the service keeps running.
            if (musicState == "stop" && wallpaperState == "stop" && timerState == "resetTime" && meditationState == "stop") {
                stopAndRemoveNotification()
            }
        }
        return START_STICKY
    }

    /**
     * PLAY loads the meditation path into its player, then applies any volume from the intent,
     * then shows the notification. The state string is set last.
     */
    private fun handleMeditationCommand(mediaActionModel: MediaActionModel, intent: Intent) {
        when (mediaActionModel.mediaAction) {
            MediaAction.PLAY_MEDIA -> {
                VolumeWarning(this).checkVolume()
                val updateSoundVolume =
                    intent.getExtras()!!.get("updateSoundVolume") as? Int
                currentMeditation = mediaActionModel.meditation
                meditationSoundPath = mediaActionModel.meditation?.localPathMeditation
                meditationPlayer!!.loadMedia(
                    this,
                    meditationPath = meditationSoundPath
                )
                if (updateSoundVolume != null) meditationPlayer!!.setVolume(
                    updateSoundVolume
                )
                showMediaNotification(mediaActionModel)
                meditationState = "play"
            }
            MediaAction.PAUSE_MEDIA -> {
                meditationPlayer!!.pause()
                showMediaNotification(mediaActionModel)
                meditationState = "pause"
            }
            // STOP resets the player and stops its progress updates, then marks the item as not
            // playing before dropping the reference.
            MediaAction.STOP_MEDIA -> {
                meditationPlayer!!.reset()
                currentMeditation?.isPlaying = false
                meditationPlayer!!.stopProgressUpdates()
                currentMeditation = null
                meditationSoundPath = null
                // The notification falls back to whichever other channel is playing, checking
                // music first and then wallpaper. If neither is playing it shows the main
                // notification, so the service stays in the foreground.
                if (musicState == "play" && currentMusic != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.MUSIC,
                            MediaAction.PLAY_MEDIA, currentMusic, null, null, false
                        )
                    )
                } else if (wallpaperState == "play" && currentWallpaper != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.WALLPAPER, MediaAction.PLAY_MEDIA,
                            null, currentWallpaper, null, false
                        )
                    )
                } else {
                    val notification =
                        NotificationHelper(this).buildMainNotification()
                    startForeground(
                        101,
                        notification
                    )
                }
                meditationState = "stop"
            }
        }
    }

    /**
     * PLAY follows the same order as the other channels, but the music volume comes from the
     * "updateMusicVolume" extra.
     */
    private fun handleMusicCommand(mediaActionModel: MediaActionModel, intent: Intent) {
        when (mediaActionModel.mediaAction) {
            MediaAction.PLAY_MEDIA -> {
                VolumeWarning(this).checkVolume()
                val updateMusicVolume =
                    intent.getExtras()!!.get("updateMusicVolume") as? Int
                musicSoundPath = mediaActionModel.music?.localPathSound
                currentMusic = mediaActionModel.music
                musicPlayer!!.loadMedia(this, musicUri = musicSoundPath)
                if (updateMusicVolume != null) musicPlayer!!.setVolume(
                    updateMusicVolume
                )
                showMediaNotification(mediaActionModel)
                musicState = "play"
            }
            MediaAction.PAUSE_MEDIA -> {
                musicPlayer!!.pause()
                musicState = "pause"
                showMediaNotification(mediaActionModel)
            }
            MediaAction.STOP_MEDIA -> {
                musicPlayer!!.reset()
                currentMusic?.isPlaying = false
                currentMusic = null
                musicSoundPath = null
                // musicState is set before the fallback choice, which only reads the wallpaper and
                // meditation states.
                musicState = "stop"
                // The fallback checks wallpaper before meditation, then uses the main
                // notification.
                if (wallpaperState == "play" && currentWallpaper != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.WALLPAPER,
                            MediaAction.PLAY_MEDIA, null, currentWallpaper, null, false
                        )
                    )
                } else if (meditationState == "play" && currentMeditation != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.MEDITATION, MediaAction.PLAY_MEDIA,
                            null, null, currentMeditation, false
                        )
                    )
                } else {
                    val notification =
                        NotificationHelper(this).buildMainNotification()
                    startForeground(
                        101,
                        notification
                    )
                }
            }
        }
    }

    /**
     * The wallpaper volume is read from "updateSoundVolume". With BOTH, that one value is applied
     * to the wallpaper and meditation players alike.
     */
    private fun handleWallpaperCommand(mediaActionModel: MediaActionModel, intent: Intent) {
        when (mediaActionModel.mediaAction) {
            MediaAction.PLAY_MEDIA -> {
                VolumeWarning(this).checkVolume()
                val updateSoundVolume =
                    intent.getExtras()!!.get("updateSoundVolume") as? Int
                currentWallpaper = mediaActionModel.wallpapers
                wallpaperSoundPath = mediaActionModel.wallpapers?.localPathSound
                wallpaperPlayer!!.loadMedia(this, wallpaperSoundPath)
                if (updateSoundVolume != null) wallpaperPlayer!!.setVolume(
                    updateSoundVolume
                )
                showMediaNotification(mediaActionModel)
                wallpaperState = "play"
            }
            MediaAction.PAUSE_MEDIA -> {
                wallpaperPlayer!!.pause()
                showMediaNotification(mediaActionModel)
                wallpaperState = "pause"
            }
            MediaAction.STOP_MEDIA -> {
                wallpaperPlayer!!.reset()
                currentWallpaper?.isPlaying = false
                currentWallpaper = null
                wallpaperSoundPath = null
                // The fallback checks music before meditation, then uses the main notification.
                if (musicState == "play" && currentMusic != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.MUSIC, MediaAction.PLAY_MEDIA,
                            currentMusic, null, null, false
                        )
                    )
                } else if (meditationState == "play" && currentMeditation != null) {
                    showMediaNotification(
                        MediaActionModel(
                            MediaCategory.MEDITATION,
                            MediaAction.PLAY_MEDIA, null, null, currentMeditation, false
                        )
                    )
                } else {
                    val notification =
                        NotificationHelper(this).buildMainNotification()
                    startForeground(
                        101,
                        notification
                    )
                }
                wallpaperState = "stop"
            }
        }
    }

    /**
     * Shows the main notification under the shared id 101, replacing any media notification shown
     * there before.
     */
    private fun showForegroundNotification() {
        val notification: Notification = NotificationHelper(this).buildMainNotification()
        startForeground(101, notification)
    }

    /**
     * Runs only if the deleted id equals the loaded wallpaper's id. It marks the wallpaper stopped
     * and broadcasts IfWallpaperIsNull on "localReceiver" before touching the player.
     */
    private fun deleteWallpaper(intent: Intent) {
        val wallpaperId = intent.getStringExtra("wallpaperId")
        if (wallpaperId == currentWallpaper?.wallpapersId) {
            val localReceiverIntent = Intent("localReceiver")
            wallpaperState = "stop"
            localReceiverIntent.putExtra("IfWallpaperIsNull", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(localReceiverIntent)
            // The player is paused, not reset, so its media stays loaded even though
            // currentWallpaper is cleared.
            wallpaperPlayer!!.pause()
            currentWallpaper = null
            wallpaperSoundPath = null
            // The notification passes to a playing music, then to a playing meditation. Any of the
            // three known timer states keeps just the main notification.
            if (musicState == "play") {
                showMediaNotification(
                    MediaActionModel(
                        MediaCategory.MUSIC, MediaAction.PLAY_MEDIA,
                        currentMusic, currentWallpaper, currentMeditation, false
                    )
                )
            } else if (meditationState == "play") {
                showMediaNotification(
                    MediaActionModel(
                        MediaCategory.MEDITATION,
                        MediaAction.PLAY_MEDIA, currentMusic, currentWallpaper, currentMeditation,
                        false
                    )
                )
            } else if (timerState == "startTime") {
                showForegroundNotification()
            } else if (timerState == "pauseTime") {
                showForegroundNotification()
            } else if (timerState == "resetTime") {
                showForegroundNotification()
            } else {
                // Reached only when timerState is none of the three known values, such as "". The
                // service stops unless a music or meditation is loaded and paused.
                if ((musicState != "pause" || currentMusic == null) && (meditationState != "pause" || currentMeditation == null)) {
                    stopSelf()
                    stopForeground(true)
                    val manager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    manager.cancel(101)
                }
            }
        }
    }

    /**
     * Same flow as deleteWallpaper, but for music matched by categoryId. Here only "startTime" and
     * "pauseTime" keep the main notification, so a "resetTime" timer reaches the stop check below.
     */
    private fun deleteMusic(intent: Intent) {
        val musicId = intent.getStringExtra("musicId")
        if (musicId == currentMusic?.categoryId) {
            val localReceiverIntent = Intent("localReceiver")
            musicState = "stop"
            localReceiverIntent.putExtra("ifMusicIsNull", true)
            LocalBroadcastManager.getInstance(this).sendBroadcast(localReceiverIntent)
            musicPlayer!!.pause()
            currentMusic = null
            musicSoundPath = null
            if (wallpaperState == "play") {
                showMediaNotification(
                    MediaActionModel(
                        MediaCategory.WALLPAPER, MediaAction.PLAY_MEDIA,
                        currentMusic, currentWallpaper, currentMeditation, false
                    )
                )
            } else if (meditationState == "play") {
                showMediaNotification(
                    MediaActionModel(
                        MediaCategory.MEDITATION,
                        MediaAction.PLAY_MEDIA, currentMusic, currentWallpaper, currentMeditation,
                        false
                    )
                )
            } else if (timerState == "startTime" || timerState == "pauseTime") {
                showForegroundNotification()
            } else {
                // The service stops unless a wallpaper or meditation is loaded and paused.
                if ((wallpaperState != "pause" || currentWallpaper == null) && (meditationState != "pause" || currentMeditation == null)) {
                    stopSelf()
                    stopForeground(true)
                    val manager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    manager.cancel(101)
                }
            }
        }
    }

    /**
     * Applies a volume only when the intent's wallpaperId matches the loaded wallpaper. Without an
     * "updateSoundVolume" extra nothing changes.
     */
    private fun applyWallpaperVolume(intent: Intent) {
        val wallpaperId = intent.getStringExtra("wallpaperId")
        if (wallpaperId == currentWallpaper?.wallpapersId) {
            val updateSoundVolume =
                intent.getExtras()?.get("updateSoundVolume") as Int?
            if (updateSoundVolume != null) wallpaperPlayer!!.setVolume(updateSoundVolume)
        }
    }

    /**
     * The "musicRawId" extra is compared against the loaded music's categoryId, and the volume is
     * read from "updateMusicVolume".
     */
    private fun applyMusicVolume(intent: Intent) {
        val musicId = intent.getExtras()!!.getString("musicRawId")
        if (musicId == currentMusic?.categoryId) {
            val updateSoundVolume =
                intent.getExtras()?.get("updateMusicVolume") as Int?
            if (updateSoundVolume != null) musicPlayer!!.setVolume(updateSoundVolume)
        }
    }

    private fun applyMeditationVolume(intent: Intent) {
        val meditationId = intent.getStringExtra("meditationId")
        if (meditationId == currentMeditation?.meditationId) {
            // The value stored under MeditationKeys.progressKey is passed to
            // onPositionChanged.
            val progress: Int? =
                intent.getExtras()?.get(MeditationKeys.progressKey) as Int?
            if (progress != null) meditationPlayer!!.onPositionChanged(
                progress
            )
        }
    }

    /**
     * A missing or mismatched "timerActionModel" extra is ignored.
     */
    fun handleTimerAction(intent: Intent) {
        val timerActionModel =
            intent.getSerializableExtra("timerActionModel") as? TimerActionModel
        if (timerActionModel != null) {
            handleTimerCommand(timerActionModel)
        }
    }

    /**
     * When no item is loaded, each timer action shows the main notification first, so the service
     * is in the foreground while only the timer runs.
     */
    private fun handleTimerCommand(timerActionModel: TimerActionModel) {
        when (timerActionModel.timerAction) {
            TimerAction.START_TIMER -> {
                if (currentWallpaper == null && currentMusic == null && currentMeditation == null) {
                    showForegroundNotification()
                }
                val seconds = timerActionModel.timerValue
                // A null timerValue skips createTimer, and startTimer then runs whatever timer the
                // controller already has.
                if (seconds != null) timerController!!.createTimer(seconds.toLong())
                timerState = "startTime"
                timerController!!.startTimer()
            }
            TimerAction.PAUSE_TIMER -> {
                if (currentWallpaper == null && currentMusic == null && currentMeditation == null) {
                    showForegroundNotification()
                }
                timerState = "pauseTime"
                // Pause and reset both only stop the controller. The two differ here solely in the
                // timerState they record.
                timerController!!.stopTimer()
            }
            TimerAction.RESET_TIMER -> {
                if (currentWallpaper == null && currentMusic == null && currentMeditation == null) {
                    showForegroundNotification()
                }
                timerState = "resetTime"
                timerController!!.stopTimer()
            }
        }
    }

    /**
     * Closes all players and then opens DashboardActivity with the EXIT extra.
     */
    override fun onPlaybackStopped() {
        closePlayer()
        val intent = Intent(this, DashboardActivity::class.java)
        // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK with CLEAR_TOP
        // replaces the existing task with this single activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("EXIT", true)
        startActivity(intent)
    }

    /**
     * All three players are reset and the items dropped before the service stops. timerState and
     * the timer are left as they are.
     */
    private fun closePlayer() {
        wallpaperPlayer!!.reset()
        musicPlayer!!.reset()
        meditationPlayer!!.reset()
        currentWallpaper = null
        currentMusic = null
        currentMeditation = null
        // States become "" rather than "stop". onStartCommand's idle check looks for "stop", so it
        // does not treat this state as idle.
        wallpaperState = ""
        musicState = ""
        meditationState = ""
        stopAndRemoveNotification()
    }

    /**
     * The notification is built from the model's action and the current companion items only. The
     * model's category and item arguments do not affect its content.
     */
    private fun showMediaNotification(model: MediaActionModel) {
        val notification: Notification = NotificationHelper(this).buildMediaNotification(
            model.mediaAction,
            currentMusic, currentWallpaper, currentMeditation
        )
        startForeground(101, notification)
    }

    /**
     * Leaves the foreground and removes the notification, cancels id 101 as well, then asks the
     * service to stop.
     */
    private fun stopAndRemoveNotification() {
        stopForeground(true)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(101)
        stopSelf()
    }

    private fun pauseAll() {
        // Runs only when something is "play". It pauses and marks "pause" only the players in
        // "play", and keeps which ones for resumeAll.
        if (wallpaperState == "play" || musicState == "play" || meditationState == "play") {
            // For example, states "play", "pause", "stop" give [true, false, false], so only the
            // wallpaper is paused and later resumed. A loss while nothing plays leaves the earlier
            // record untouched.
            pausedByFocus = listOf(wallpaperState, musicState, meditationState).map { it == "play" }
            if (pausedByFocus[0]) {
                wallpaperPlayer!!.pause()
                wallpaperState = "pause"
            }
            if (pausedByFocus[1]) {
                musicPlayer!!.pause()
                musicState = "pause"
            }
            if (pausedByFocus[2]) {
                meditationPlayer!!.pause()
                meditationState = "pause"
            }
            // The PAUSE_MEDIA notification covers all current items, not just the ones paused.
            showMediaNotification(
                MediaActionModel(
                    MediaCategory.BOTH, MediaAction.PAUSE_MEDIA, currentMusic,
                    currentWallpaper, currentMeditation, false
                )
            )
        }
    }

    /**
     * The play broadcasts go out on every gain, even when nothing was paused by focus.
     */
    private fun resumeAll() {
        broadcastPlayAction() // Notify UI to update state
        // Resumes only the players that the last loss paused and that are still "pause", so a
        // sound the user paused or stopped stays so.
        if (pausedByFocus.any { it }) {
            if (pausedByFocus[0] && wallpaperState == "pause") {
                wallpaperPlayer!!.play()
                wallpaperState = "play"
            }
            if (pausedByFocus[1] && musicState == "pause") {
                musicPlayer!!.play()
                musicState = "play"
            }
            if (pausedByFocus[2] && meditationState == "pause") {
                meditationPlayer!!.play()
                meditationState = "play"
            }
            // The record is cleared so that a repeated gain does not resume anything a second
            // time.
            pausedByFocus = listOf(false, false, false)
            showMediaNotification(
                MediaActionModel(
                    MediaCategory.BOTH, MediaAction.PLAY_MEDIA, currentMusic,
                    currentWallpaper, currentMeditation, false
                )
            )
        }
    }

    /**
     * One broadcast is sent for each loaded item, carrying its id and "play", whether or not that
     * channel was actually resumed.
     */
    private fun broadcastPlayAction() {
        if (currentWallpaper != null) {
            val wallpaperIntent = Intent("localReceiver")
            wallpaperIntent.putExtra("wallpaperId", currentWallpaper?.wallpapersId)
            wallpaperIntent.putExtra("action", "play")
            LocalBroadcastManager.getInstance(this).sendBroadcast(wallpaperIntent)
        }
        if (currentMusic != null) {
            val musicIntent = Intent("localMusicBroadcast")
            musicIntent.putExtra("musicId", currentMusic?.categoryId)
            musicIntent.putExtra("action", "play")
            LocalBroadcastManager.getInstance(this).sendBroadcast(musicIntent)
        }
        if (currentMeditation != null) {
            val meditationIntent = Intent("localMeditationBroadcast")
            meditationIntent.putExtra("meditationId", currentMeditation?.meditationId)
            meditationIntent.putExtra("action", "play")
            LocalBroadcastManager.getInstance(this).sendBroadcast(meditationIntent)
        }
        // The global "play" broadcast is always sent, even when no item is loaded.
        val globalIntent = Intent("localReceiver")
        globalIntent.putExtra("globalAction", "play")
        LocalBroadcastManager.getInstance(this).sendBroadcast(globalIntent)
    }

    /**
     * These values belong to the class, not to an instance, so they outlive a destroyed service
     * for as long as the process lives. Other classes can read them, but only this class can
     * change most of them.
     */
    companion object {
        var currentWallpaper: Wallpapers? = null
            private set
        var currentMusic: Musics? = null
            private set
        var currentMeditation: Meditations? = null
            private set
        var wallpaperState = ""
            private set
        var musicState = ""
            private set
        /**
         * Unlike the other states, meditationState has a public setter, so code outside this class
         * can change it.
         */
        var meditationState = ""
        var timerState = ""
            private set
    }

    /**
     * The players and timer controller are created when the instance is constructed, before
     * onCreate runs. The service itself is passed twice to the TimerController.
     */
    init {
        wallpaperPlayer = PlaybackHelper()
        musicPlayer = PlaybackHelper()
        meditationPlayer = PlaybackHelper()
        timerController = TimerController(this, this)
    }
}
