/*
 * Wraps one ExoPlayer that streams a single wallpaper, music or meditation sound from its
 * soundUrlOgg address and reports playback states to the rest of the app through local broadcasts.
 * prepare() must run first: it stores the context, registers the audio-focus receiver, builds a
 * player and a media source and attaches a state listener. play() then prepares that source, and
 * the stop methods halt it. The listener turns each player state into extras on three per-kind
 * intents and a shared "localReceiver" intent, and uses the state strings in MusicPlayerService to
 * choose which intents go out. The last item of each kind is kept in companion fields shared by
 * all helpers, which stopIfPlaying() checks against.
 */
package com.selmevel.rainonleaves.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.selmevel.rainonleaves.broadcast.MeditationKeys
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers

class ExoPlayerHelper {
    /**
     * Assigned only in prepare(); every broadcast method and the listener read it, so calling them
     * before prepare() throws because the property is lateinit.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
    /**
     * Set by prepare() from whichever item is non-null; play() hands it to the player.
     */
    private lateinit var mediaSource: MediaSource
    val tag = "ExoPlayerHelper"
    /**
     * The three per-kind intents are kept as fields and reused, so extras put on them in one
     * player state stay there until overwritten. A later broadcast can therefore carry an id or
     * action set by an earlier event.
     */
    var soundBufferIntent = Intent("updateStates")
    var musicBufferIntent = Intent("localMusicBroadcast")
    var meditationIntent = Intent("localMeditationBroadcast")
    /**
     * Every global broadcast goes out on this one intent, so extras such as the null flags from
     * sendStopBroadcast() stay on it for later sendBroadcast() calls.
     */
    val localReceiverIntent = Intent("localReceiver")
    /**
     * Starts empty and is set to "stopExo" or "playExo" by the listener. It travels as the
     * "exoStates" extra on each global broadcast.
     */
    var exoStates = ""

    /**
     * Set by play() and never reset to false here, so once play() has run, the stop methods always
     * call stop().
     */
    var prepared = false

    private lateinit var exoPlayer: ExoPlayer

    /**
     * Nullable, but prepare() assigns it before the media-source lines dereference it with !!.
     */
    private var dataSourceFactory: DataSource.Factory? = null

    /**
     * Companion fields are static, so all helpers share them and each prepare() overwrites only
     * the kinds it was given.
     */
    companion object {

        var wallpaper: Wallpapers? = null
        var music: Musics? = null
        var meditation: Meditations? = null

    }

    private fun registerAudioFocusReceiver() {
        // Registered once per helper: the registration of an earlier prepare() is dropped first.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(onAudioFocusChange)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(onAudioFocusChange, IntentFilter("exoPlayerAudioFocus"))
    }

    /**
     * Reads the "focusChangeState" extra. Gain passes 1.0f and the three loss values pass 0.0f. A
     * missing or unknown value does nothing.
     */
    private val onAudioFocusChange = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("focusChangeState")) {
                "audioFocusGained" -> {
                    exoPlayer.setVolume(1.0f)
                }
                "audioFocusLoss" -> {
                    exoPlayer.setVolume(0.0f)
                }
                "loddTransientDuck" -> {
                    exoPlayer.setVolume(0.0f)
                }
                "audioLossTransient" -> {
                    exoPlayer.setVolume(0.0f)

                }

            }
        }
    }

    /**
     * Marks all three kinds as null for the receiver and sends globalAction "stop" together with
     * the current exoStates.
     */
    fun sendStopBroadcast() {
        localReceiverIntent.putExtra(
            "globalAction",
            "stop"
        )
        localReceiverIntent.putExtra("IfWallpaperIsNull", true)
        localReceiverIntent.putExtra("ifMusicIsNull", true)
        localReceiverIntent.putExtra(
            MeditationKeys.ifNullKey,
            true
        )
        localReceiverIntent.putExtra("exoStates", exoStates)
        LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiverIntent)
    }

    /**
     * Stopping a player that was already prepared resets it before the source is prepared again,
     * so a second play() restarts from the beginning. Playback starts on its own because prepare()
     * set playWhenReady.
     */
    fun play() {
        if (prepared) {
            exoPlayer.stop()
        }
        prepared = true
        exoPlayer.prepare(mediaSource)

    }

    /**
     * Does nothing until play() has run at least once.
     */
    fun stopExoPlayer() {
        if (prepared) {
            exoPlayer.stop()
        }


    }

    /**
     * The id is checked against the music categoryId, wallpapersId and meditationId in the shared
     * companion fields. A match on any one of them stops this helper's player and broadcasts
     * "stop", but only if play() has run.
     */
    fun stopIfPlaying(id: String) {
        if (music?.categoryId == id || wallpaper?.wallpapersId == id || meditation?.meditationId == id) {
            if (prepared) {
                exoPlayer.stop()
                sendBroadcast("stop")
            }

        }

    }

    /**
     * Any mix of items may be passed. If none is non-null, mediaSource keeps its earlier value,
     * and play() throws if no earlier prepare() ever set it.
     */
    fun prepare(
        context: Context,
        mWallpaper: Wallpapers? = null,
        mMusic: Musics? = null,
        mMeditation: Meditations? = null
    ) {
        val handler = Handler()
        this.context = context
        registerAudioFocusReceiver()


        // Each call builds a new player and replaces exoPlayer, so play(), the stop methods and
        // the focus receiver all act on the newest one.
        exoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector(context)).setLoadControl(DefaultLoadControl()).build()

        val userAgent = System.getProperty("http.agent")
        // The arguments are the user agent, no transfer listener, an 8000 ms connect timeout and
        // an 8000 ms read timeout, with redirects between http and https allowed.
        dataSourceFactory = DefaultHttpDataSourceFactory(userAgent, null, 8000, 8000, true)
        var uri: Uri


        // These blocks run in order, so if several items are given, each sets its companion field
        // and mediaSource ends up built from the last one. For example, a wallpaper and a
        // meditation together play the meditation's sound.
        mWallpaper?.let {
            wallpaper = mWallpaper
            uri = Uri.parse(it.soundUrlOgg)

            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory!!, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri))
        }

        mMusic?.let {
            music = mMusic
            uri = Uri.parse(it.soundUrlOgg)
            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory!!, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri))
        }

        mMeditation?.let {
            meditation = mMeditation
            uri = Uri.parse(it.soundUrlOgg)

            mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory!!, DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri))
        }

        // Set before any source is prepared, so the player starts on its own as soon as play()
        // prepares the source and it reaches STATE_READY.
        exoPlayer.setPlayWhenReady(true)
        // The listener gets the same items. Most state branches act only on the first non-null
        // one, in the order wallpaper, music, meditation.
        attachPlayerListener(
            mWallpaper, mMusic, mMeditation
        )
    }

    private fun attachPlayerListener(
        mWallpaper: Wallpapers? = null,
        mMusic: Musics? = null,
        mMeditation: Meditations? = null
    ) {
        exoPlayer.addListener(object : Player.EventListener {

            override fun onLoadingChanged(isLoading: Boolean) {

                Log.i(tag, "loading - $isLoading")

            }

            override fun onSeekProcessed() {

            }

            override fun onPositionDiscontinuity(reason: Int) {

            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

            }

            // Runs in two steps. The first when puts state extras on the per-kind intents and may
            // send global broadcasts. The second when decides which per-kind intents to send.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Log.i(tag, "playWhenReady - " + playWhenReady)

                when (playbackState) {
                    // idle state
                    Player.STATE_IDLE -> {
                        // Idle follows a stop or an error. The player is released and the focus
                        // receiver removed, so the next use needs a new prepare().
                        Log.i(tag, "STATE_IDLE - $playbackState")
                        exoStates = "stopExo"
                        setBuffering(false)
                        exoPlayer.release()
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(onAudioFocusChange)

                        stopExoPlayer()
                        mWallpaper?.let {
                            // When the service already reports the wallpaper as playing, only a
                            // global "play" goes out. Otherwise the stop extras are put on
                            // soundBufferIntent and left for the second when to send.
                            if (MusicPlayerService.wallpaperState == "play") {
                                sendBroadcast("play")
                            } else {

                                soundBufferIntent.putExtra(
                                    "action",
                                    "stop"
                                )

                                soundBufferIntent.putExtra(
                                    "wallpaperId",
                                    it.wallpapersId
                                )
                            }
                        } ?: mMusic?.let {

                            // Unlike the wallpaper case, the non-playing music path also sends a
                            // global "stop" right away.
                            if (MusicPlayerService.musicState == "play") {
                                sendBroadcast("play")
                            } else {
                                musicBufferIntent.putExtra(
                                    "action",
                                    "stop"
                                )

                                musicBufferIntent.putExtra(
                                    "musicId",
                                    it.categoryId
                                )
                                sendBroadcast("stop")
                            }

                        } ?: mMeditation?.let {

                            if (MusicPlayerService.meditationState == "play") {
                                sendBroadcast("play")
                            } else {

                                meditationIntent.putExtra(
                                    "action",
                                    "stop"
                                )
                                meditationIntent.putExtra(
                                    "meditationId",
                                    it.meditationId
                                )
                                sendBroadcast("stop")
                            }

                        }

                    }
                    // The player is able to immediately play from its current position. This state typically occurs when playWhenReady is true
                    Player.STATE_READY -> {
                        Log.i(tag, "STATE_READY - $playbackState")
                        setBuffering(false)


                        // If the service already reports "play" for this kind, the helper stops
                        // its own player and broadcasts "stop". Otherwise it tags that kind's
                        // intent with action "play" and the item id and broadcasts "play".
                        mWallpaper?.let {

                            if (MusicPlayerService.wallpaperState == "play") {
                                exoStates = "stopExo"
                                stopExoPlayer()
                                sendBroadcast("stop")
                            } else {
                                exoStates = "playExo"
                                soundBufferIntent.putExtra(
                                    "action",
                                    "play"
                                )

                                soundBufferIntent.putExtra(
                                    "wallpaperId",
                                    it.wallpapersId
                                )
                                sendBroadcast("play")
                            }

                        } ?: mMusic?.let {

                            if (MusicPlayerService.musicState == "play") {
                                exoStates = "stopExo"
                                stopExoPlayer()
                                sendBroadcast("stop")
                            } else {
                                exoStates = "playExo"

                                musicBufferIntent.putExtra(
                                    "action",
                                    "play"
                                )

                                musicBufferIntent.putExtra(
                                    "musicId",
                                    it.categoryId
                                )
                                sendBroadcast("play")
                            }


                        } ?: mMeditation?.let {

                            if (MusicPlayerService.meditationState == "play") {
                                exoStates = "stopExo"
                                stopExoPlayer()

                                sendBroadcast("stop")
                            } else {
                                exoStates = "playExo"

                                meditationIntent.putExtra(
                                    "action",
                                    "play"
                                )

                                meditationIntent.putExtra(
                                    "meditationId",
                                    it.meditationId
                                )
                                sendBroadcast("play")
                            }

                        }

                    }
                    // When the whole media has played to the end.
                    Player.STATE_ENDED -> {
                        // The wallpaper and music blocks are chained with ?:, so at most one of
                        // them runs. The meditation block stands alone, so its extras are set
                        // whenever a meditation was given, even alongside a wallpaper or music
                        // item.
                        exoStates = "stopExo"
                        Log.i(tag, "STATE_ENDED - $playbackState")
                        mWallpaper?.let {
                            soundBufferIntent.putExtra(
                                "action",
                                "stop"
                            )
                            soundBufferIntent.putExtra(
                                "wallpaperId",
                                it.wallpapersId
                            )

                        } ?: mMusic?.let {
                            musicBufferIntent.putExtra(
                                "action",
                                "stop"
                            )

                            musicBufferIntent.putExtra(
                                "musicId",
                                it.categoryId
                            )
                        }


                        mMeditation?.let {
                            meditationIntent.putExtra(
                                "action",
                                "stop"
                            )


                            meditationIntent.putExtra(
                                "meditationId",
                                it.meditationId
                            )
                        }
                        // Sent after the extras are set, with exoStates already "stopExo".
                        sendStopBroadcast()

                    }
                    // The player is not able to immediately play the media, but is doing work toward being able to do so. This state typically occurs when the player needs to buffer more data before playback can start.
                    Player.STATE_BUFFERING -> {
                        // Marks the first non-null item's intent with action "buffer", then sends
                        // a global broadcast whose globalAction is "stop".
                        Log.i(tag, "STATE_BUFFERING - $playbackState")
                        setBuffering(true)
                        mWallpaper?.let {
                            soundBufferIntent.putExtra(
                                "action",
                                "buffer"
                            )
                            soundBufferIntent.putExtra(
                                "wallpaperId",
                                it.wallpapersId
                            )

                        } ?: mMusic?.let {
                            musicBufferIntent.putExtra(
                                "action",
                                "buffer"
                            )

                            musicBufferIntent.putExtra(
                                "musicId",
                                it.categoryId
                            )
                        } ?: mMeditation?.let {
                            meditationIntent.putExtra(
                                "action",
                                "buffer"
                            )

                            meditationIntent.putExtra(
                                "meditationId",
                                it.meditationId
                            )
                        }

                        sendBroadcast("stop")


                    }
                }


                when {
                    // Only the first matching branch runs, so wallpaperState has priority over
                    // musicState, and musicState over meditationState. Example: with
                    // wallpaperState "pause", all three intents go out whatever the music and
                    // meditation states are. With wallpaperState "play", the sound intent is held
                    // back. If no state string matches, nothing is sent.
                    MusicPlayerService.wallpaperState == "play" -> {


                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(meditationIntent)
                    }
                    MusicPlayerService.wallpaperState == "pause" || MusicPlayerService.wallpaperState == "stop" -> {

                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(soundBufferIntent)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(meditationIntent)
                    }
                    // Reached only when wallpaperState is none of "play", "pause" or "stop".
                    MusicPlayerService.musicState == "play" -> {

                        LocalBroadcastManager.getInstance(context).sendBroadcast(soundBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(meditationIntent)
                    }
                    MusicPlayerService.musicState == "pause" || MusicPlayerService.musicState == "stop" -> {

                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(meditationIntent)

                    }
                    // Reached only when neither wallpaperState nor musicState matched any of the
                    // strings above.
                    MusicPlayerService.meditationState == "play" -> {

                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(soundBufferIntent)
                    }
                    MusicPlayerService.meditationState == "pause" || MusicPlayerService.meditationState == "stop" -> {

                        LocalBroadcastManager.getInstance(context).sendBroadcast(musicBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(soundBufferIntent)
                        LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(meditationIntent)
                    }
                }

            }
        })
    }

    fun setBuffering(bufferState: Boolean) {
    }

    /**
     * Sends globalAction together with fromExoPlayer true and the current exoStates on the shared
     * intent. Extras set earlier by sendStopBroadcast() are still on it.
     */
    fun sendBroadcast(action: String) {
        localReceiverIntent.putExtra("globalAction", action)
        localReceiverIntent.putExtra("fromExoPlayer", true)
        localReceiverIntent.putExtra("exoStates", exoStates)


        LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiverIntent)
    }


}
