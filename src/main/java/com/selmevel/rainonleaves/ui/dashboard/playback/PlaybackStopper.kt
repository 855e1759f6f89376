/*
 * Stops all playback at once. It saves the current wallpaper, music and meditation from
 * MusicPlayerService as not playing. It then sends the service a STOP_MEDIA request covering both
 * categories and binds to it through the hosting ROLActivity. Last, it broadcasts a stop message
 * on three local channels. The database writes run before the activity type is checked, so a host
 * that is not a ROLActivity throws only after those writes are done.
 */
package com.selmevel.rainonleaves.ui.dashboard.playback

import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.ROLActivity

class PlaybackStopper(private var activity: Activity) {

    /**
     * Opened lazily on the first stopPlayback and reused for later calls.
     */
    val dbHelper by lazy { RoomDbHelper.getDatabase() }

    fun stopPlayback() {
        // Store the playing items as no longer playing
        MusicPlayerService.currentWallpaper?.copy(isPlaying = false)?.let {
            dbHelper.wallpaperDao.insertWallpaper(it)
        }

        MusicPlayerService.currentMusic?.copy(isPlaying = false)?.let {
            dbHelper.musicDao.updateMusic(it)
        }
        MusicPlayerService.currentMeditation?.copy(isPlaying = false)?.let {
            dbHelper.meditationDao.insertMeditation(it)
        }

        val intent = Intent(activity, MusicPlayerService::class.java)
        // The stop request still carries the current items, each of which may be null.
        intent.putExtra(
            "mediaActionModel",
            MediaActionModel(
                MediaCategory.BOTH,
                MediaAction.STOP_MEDIA,
                MusicPlayerService.currentMusic,
                MusicPlayerService.currentWallpaper,
                MusicPlayerService.currentMeditation,
                false
            )
        )
        // Read here, before the stop request is handed to the service.
        val wallpaperId = MusicPlayerService.currentWallpaper?.wallpapersId
        // This local shadows the field. The broadcasts below use this.activity as their context,
        // which is the same object.
        val activity = activity as? ROLActivity
            ?: throw Exception("Activity not inherited from BaseActivity")
        // From API 26 the service is started as a foreground service. Older releases only have
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }


        activity.bindToService(intent)
        // All three broadcasts carry the same action, globalAction and stopExo extras. They differ
        // only in their action string and id key, and the id is null when nothing of that kind is
        // current.
        val wallpaperIntent = Intent("localReceiver")

        wallpaperIntent.putExtra("wallpaperId", wallpaperId)
        wallpaperIntent.putExtra("action", "stop")
        wallpaperIntent.putExtra("globalAction", "stop")
        wallpaperIntent.putExtra("stopExo", "stopExo")
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(wallpaperIntent)
        val musicId = MusicPlayerService.currentMusic?.categoryId
        val musicIntent = Intent("localMusicBroadcast")

        musicIntent.putExtra("musicId", musicId)
        musicIntent.putExtra("action", "stop")
        musicIntent.putExtra("globalAction", "stop")
        musicIntent.putExtra("stopExo", "stopExo")
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(musicIntent)
        val meditationId = MusicPlayerService.currentMeditation?.meditationId
        val meditationIntent = Intent("localMeditationBroadcast")

        meditationIntent.putExtra("meditationId", meditationId)
        meditationIntent.putExtra("action", "stop")
        meditationIntent.putExtra("globalAction", "stop")
        meditationIntent.putExtra("stopExo", "stopExo")
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(meditationIntent)
    }

}
