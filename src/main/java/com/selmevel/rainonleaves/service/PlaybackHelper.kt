/*
 * Wraps Android MediaPlayer to play a music or meditation URI on repeat, or a meditation file once
 * with progress reporting. loadMedia releases any previous players and picks its source by which
 * argument is non-null. On API 26 and later it adds a three-second fade-in, then starts playback,
 * and for URI sources it chains a second player built from the same URI. When a chained player
 * finishes, the completion listener promotes the next player and chains a fresh one, so the track
 * repeats. In meditation mode a posted Runnable broadcasts position and duration every 100 ms
 * until pause, reset, release or completion removes it.
 */
package com.selmevel.rainonleaves.service

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.VolumeShaper
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.broadcast.MeditationDownloadKeys
import com.selmevel.rainonleaves.broadcast.MeditationKeys

class PlaybackHelper {
    /**
     * Copied from MusicPlayerService.currentMeditation when a path is loaded, and sent with the
     * completion broadcast.
     */
    private var meditationId: String? = ""
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Player linked by setNextMediaPlayer; it becomes mediaPlayer when the current one completes.
     */
    private var nextPlayer: MediaPlayer? = null
    /**
     * Set by startProgressUpdates; pause, reset, stopProgressUpdates and the meditation completion
     * remove its pending posts.
     */
    private var progressTask: Runnable? = null
    /**
     * The no-argument Handler binds to the calling thread's Looper, so ticks run on the thread
     * that built this helper.
     */
    private val handler = Handler()
    /**
     * Assigned only in loadMedia; reading it before the first load throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Built by createVolumeConfig and reused by play() to restart the fade.
     */
    lateinit var volumeConfig: VolumeShaper.Configuration
    private var volumeShaper: VolumeShaper? = null

    /**
     * After a URI load only one of these is non-empty, and prepareNextPlayer chains whichever is
     * set.
     */
    private var musicUri: String? = ""
    private var meditationUri: String? = ""

    /**
     * Percent scaled by dividing by 100 for MediaPlayer.setVolume; 50 gives 0.5f.
     */
    private var volume: Int = 50
    /**
     * True only when loadMedia got a meditationPath; it gates progress ticks and the completion
     * branch.
     */
    private var meditationMode: Boolean = false

    fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    fun pause() {
        mediaPlayer?.also {
            try {
                it.pause()
                // Only meditation mode posts ticks, so only it has any to remove.
                if (meditationMode) {
                    progressTask?.let {
                        handler.removeCallbacks(it)
                    }
                }
            } catch (err: Exception) {
                Log.e("StreamingHelper", err.localizedMessage ?: err.toString())
            }
        }
    }

    fun play() {
        mediaPlayer?.also {
            try {
                it.start()
                // Reapplies the three-second ramp; join set to true starts it from the shaper's
                // current volume rather than from silence.
                volumeShaper?.replace(volumeConfig, VolumeShaper.Operation.PLAY,true);
                if (meditationMode) {
                    val duration = it.duration
                    // Drops any pending tick before posting a new one, so repeated play calls do
                    // not stack loops.
                    progressTask?.let {
                        handler.removeCallbacks(it)
                    }
                    startProgressUpdates()
                }
            } catch (err: Exception) {
                Log.e("StreamingHelper", err.localizedMessage ?: err.toString())
            }
        }
    }



    /**
     * Broadcasts position and duration, then reposts helper.progressTask, the instance the helper
     * removes, so one removal ends the loop.
     */
    private class ProgressTask(private val mediaPlayer: MediaPlayer, private val helper: PlaybackHelper) : Runnable {
        override fun run() {
            val intent = Intent(MeditationDownloadKeys.progressKey)
            // Integer division truncates: 12345 ms becomes 12.
            val currentPosition = mediaPlayer.currentPosition / 1000  // Convert to seconds
            intent.putExtra(MeditationKeys.progressKey, currentPosition)
            intent.putExtra(MeditationKeys.durationKey, mediaPlayer.duration / 1000)
            LocalBroadcastManager.getInstance(helper.context).sendBroadcast(intent)
            helper.handler.postDelayed(helper.progressTask!!, 100) // Re-run every 100ms
        }
    }


    fun reset() {
        mediaPlayer?.let {
            try {
                if (meditationMode) {
                    progressTask?.let {
                        handler.removeCallbacks(it)
                    }
                    // Rewinds first; reset then returns the player to its idle state, so it needs
                    // a new source before it plays again.
                    it.seekTo(0)
                }
                it.reset()
                // A closed shaper cannot be reused; loadMedia creates a new one on the next load.
                volumeShaper?.close()
            } catch (err: Exception) {
                err.printStackTrace()
            }
        }
    }

    fun startProgressUpdates() {
        mediaPlayer?.let {
            try {
                // The task captures the current player, so a new task is needed after loadMedia
                // swaps players.
                progressTask = ProgressTask(it, this)
                handler.postDelayed(progressTask!!, 100)
            } catch (e: IllegalStateException) {
            }
        }
    }



    fun isMeditationMode(): Boolean {
        return meditationMode
    }

    /**
     * In meditation mode it marks the service stopped and sends two local broadcasts: one with the
     * meditation id and completion flags, one with the global stop action. Otherwise it moves on
     * to the chained player and chains another.
     */
    private val completionListener = MediaPlayer.OnCompletionListener {
        if (isMeditationMode()) {

            MusicPlayerService.meditationState = "stop"
            val meditationCompleteIntent = Intent("meditationComplete")
            meditationCompleteIntent.putExtra("meditationId", meditationId)
            meditationCompleteIntent.putExtra(MeditationKeys.isCompleteKey, "isComplete")
            meditationCompleteIntent.putExtra("action", "stop")
            meditationCompleteIntent.putExtra("globalAction", "stop")
            meditationCompleteIntent.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(meditationCompleteIntent)
            val intent = Intent("localReceiver")
            intent.putExtra("globalAction", "stop")
            intent.putExtra(MeditationKeys.ifNullKey, true)
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent)
            progressTask?.let {
                handler.removeCallbacks(it)
            }
        } else {
            // setNextMediaPlayer has already handed playback to nextPlayer; promoting it makes
            // later calls act on the playing instance.
            mediaPlayer?.release()
            setMediaPlayer(getNextPlayer())
            prepareNextPlayer()  // Prepare the new next player
            play()
        }
    }


    /**
     * Creates a second player for the same URI and chains it, so playback continues without a gap.
     * loadMedia keeps only the URI it loaded, so one player is chained.
     */
    private fun prepareNextPlayer() {
        try {
            mediaPlayer?.let {
                if (meditationUri != null && meditationUri != "") {
                    nextPlayer = MediaPlayer.create(getContext(), Uri.parse(meditationUri))
                    it.setNextMediaPlayer(nextPlayer)
                    it.setOnCompletionListener(completionListener)
                }
                if (musicUri != null && musicUri != "") {
                    nextPlayer = MediaPlayer.create(getContext(), Uri.parse(musicUri))
                    it.setNextMediaPlayer(nextPlayer)
                    it.setOnCompletionListener(completionListener)
                }
                // Gives the chained player the stored percent so it matches the current one; 80
                // gives 0.8f.
                val newVol = (this.volume * 1.0 / 100).toFloat()
                nextPlayer?.setVolume(newVol, newVol)
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }

    }

    fun createVolumeConfig(): VolumeShaper.Configuration {
        // Linear ramp from 0 to full volume over 3000 ms, kept in the field so play() can reapply
        // it.
        volumeConfig = VolumeShaper.Configuration.Builder()
            .setDuration(3000)
            .setCurve(floatArrayOf(0f, 1f), floatArrayOf(0f, 1f))
            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
            .build()
        return volumeConfig
    }

    fun stopProgressUpdates() {
        progressTask?.let {
            handler.removeCallbacks(it)
        }
    }

    fun setMediaPlayer(player: MediaPlayer?) {
        this.mediaPlayer = player
    }

    fun getNextPlayer(): MediaPlayer? {
        return this.nextPlayer
    }

    fun getProgressTask(): Runnable? {
        return this.progressTask
    }

    fun getContext(): Context {
        return this.context
    }

    fun getVolume(): Int {
        return this.volume
    }

    fun setVolume(volume: Int) {
        // Set volume in the range 0.0 to 1.0
        try {
            // With no current player the new percent is dropped, not stored.
            if (this.mediaPlayer != null) {
                this.volume = volume
                val newVol = (this.volume * 1.0 / 100).toFloat()
                this.mediaPlayer?.setVolume(newVol, newVol)
                this.nextPlayer?.setVolume(newVol, newVol)
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }

    }

    /**
     * Source precedence is meditationPath, then musicUri, then meditationUri.
     */
    fun loadMedia(context: Context, meditationUri: String? = null, musicUri: String? = null, meditationPath: String? = null) {
        this.context = context
        try {

            // Frees the previous pair before new players are created.
            mediaPlayer?.release()
            nextPlayer?.release()
            stopProgressUpdates()

            this.meditationMode = meditationPath != null
            if(meditationPath != null){
                this.meditationId = MusicPlayerService.currentMeditation?.meditationId
                // MediaPlayer.create returns an already prepared player, or null on failure, which
                // turns the later safe calls into no-ops.
                mediaPlayer = MediaPlayer.create(context, Uri.parse(meditationPath))
                mediaPlayer?.setOnCompletionListener(completionListener)
            }else if (musicUri != null) {
                this.musicUri = musicUri
                this.meditationUri = ""
                mediaPlayer = MediaPlayer.create(context, Uri.parse(musicUri))
            } else if(meditationUri != null) {
                this.meditationUri = meditationUri
                this.musicUri = ""
                mediaPlayer = MediaPlayer.create(context, Uri.parse(meditationUri))
            }
            // Below API 26 there is no VolumeShaper, so the stored percent is applied directly and
            // there is no fade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                volumeShaper = mediaPlayer?.createVolumeShaper(createVolumeConfig())
            } else {
                val newVol = (this.volume * 1.0 / 100).toFloat()
                mediaPlayer?.setVolume(newVol, newVol)
            }

            play()

            // Meditation files are not chained; they end through the completion broadcast.
            if(meditationPath == null) {
                prepareNextPlayer()
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

    /**
     * Releases both players and stops the ticks, when the service is destroyed.
     */
    fun release() {
        stopProgressUpdates()
        mediaPlayer?.release()
        nextPlayer?.release()
        // Nulling both makes isPlaying, play, pause and reset no-ops afterwards.
        mediaPlayer = null
        nextPlayer = null
    }

    // No-op.
    fun onPositionChanged(position: Int) {
    }

}
