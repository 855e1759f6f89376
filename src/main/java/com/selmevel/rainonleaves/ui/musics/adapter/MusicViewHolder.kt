/*
 * Binds one music row of a RecyclerView list and runs its actions: play or stop, download, delete
 * and volume. bind sets icon visibility from the item's downloaded and playing flags and attaches
 * the click and SeekBar listeners. The download button passes a network check and subscription and
 * free-trial gating in onPlayRequested; startDownload then fetches an OGG file from Firebase
 * Storage into app storage, and onDownloadFinished updates the row. Playback requests start
 * MusicPlayerService and send local broadcasts, and volume changes go to the service and the Room
 * database. The downloadReady field carries each download outcome into onDownloadFinished, and
 * bind must set musicCallback before any listener fires.
 */
package com.selmevel.rainonleaves.ui.musics.adapter

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageReference
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.broadcast.PermissionChecker
import com.selmevel.rainonleaves.callback.MusicCallbacks
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.isDownloaded
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import java.io.File
import java.sql.Timestamp

class MusicViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Context of the row's view. It is used for starting services, sending local broadcasts,
     * building file paths and showing Toasts.
     */
    val context: Context = view.context
    /**
     * Outcome of the last download attempt or file check. isAlreadyDownloaded and the Firebase
     * listeners write it, and onDownloadFinished reads it to choose between the finished layout
     * and restoring the download button.
     */
    private var downloadReady: Boolean = false
    private val permissionChecker = PermissionChecker(context)
    /**
     * The cast runs when the holder is built, so the view's context must be an Activity or
     * construction throws ClassCastException.
     */
    private val activity = view.context as Activity
    /**
     * Created fresh on every onPlayRequested call. consumeTrialSlot reads it without creating it,
     * so it works only after onPlayRequested has assigned it.
     */
    lateinit var subscriptionsPreferences: SubscriptionPrefs
    
    
    /**
     * Called from the Firebase success and failure listeners, so the flag is set before they call
     * onDownloadFinished.
     */
    fun setDownloadReady(downloadCompleted: Boolean) {
        downloadReady = downloadCompleted
    }
    
    
    
    
    
    /**
     * Assigned on each bind. Every click handler and download path calls it, so none of them may
     * run before the first bind.
     */
    lateinit var musicCallback: MusicCallbacks
    
    
    /**
     * Recycled holders keep the visibility of earlier rows, so each branch below sets the icons it
     * depends on. The listeners are also re-attached to the current item on every bind.
     */
    fun bind(
        musicItem: Musics,
        musicViewPagerCallback: TitleCallbacks,
        musicFragmentCallbacks: MusicCallbacks
    ) {
        musicCallback = musicFragmentCallbacks
        
        bindMusicName(musicItem)
        
        bindClickListeners(musicItem, musicViewPagerCallback)

        // A downloaded item shows play and delete, hides the buffering spinner and download icon,
        // and clears isBuffering on the model.
        if (musicItem.isDownloaded()) {
            musicItem.isBuffering = false
            itemView.findViewById<SpinKitView>(R.id.imgBufferMusicAudio).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility =
                View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDeleteMusic).visibility =
                View.VISIBLE
            
            updatePlayIcons(musicItem)
            
        } else if (!musicItem.isDownloaded()) {
            // An item that is not downloaded gets the lock drawable, taken from a separate R
            // class, in place of its music icon.
            itemView.findViewById<ImageView>(R.id.frgMusic_imgMusicIcon).setImageDrawable(
                context.getDrawable(
                    com.relaxsoul.oceansounds.R.drawable.vector_lock_music
                )
            )
    
            // The play and pause icons still follow isPlaying here, because such an item can be
            // played as a preview, as dispatchPlaybackIntent shows.
            if (musicItem.isPlaying) {
                itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.VISIBLE
            }
            else {
                itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
            }
            
        } else {
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility =
                View.VISIBLE
            
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDeleteMusic).visibility =
                View.INVISIBLE
            itemView.findViewById<SeekBar>(R.id.frgMusic_musicSeekbar).visibility = View.GONE
            musicItem.isPlaying = false
        }
        
        
    }

    
    
    /**
     * Downloads the item's OGG file to filesDir/audio/<categoryId>.ogg, or reuses a file already
     * at that path. Both paths end in onDownloadFinished.
     */
    private fun startDownload(musics: Musics) {
        val soundUrl: String? = musics.soundUrlOgg
        
        // A null or empty soundUrlOgg makes the whole call a no-op, and the row's icons stay as
        // they were.
        if (soundUrl?.isNotEmpty() == true) {
            // Any running preview of this category is stopped before the icons are hidden and the
            // file is fetched.
            musicCallback.stopPreview(musics.categoryId)

            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
            // The tag marks the indicator as busy with this category. It is reset to "" on
            // success, on failure and when isAlreadyDownloaded finds the directory.
            itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).tag =
                musics.categoryId
            
            
            // When the file is already present, isAlreadyDownloaded itself stores the local path
            // and updates the database; the else branch below then calls onDownloadFinished.
            if (!isAlreadyDownloaded(musics)) {
                // Reports the "downloading" state with the current adapterPosition before the
                // transfer starts.
                musicCallback.updateDownloadState(musics.categoryId, "downloading", adapterPosition)
                
                itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).visibility =
                    View.VISIBLE
                val storageReference: StorageReference = FirebaseStorage.getInstance().getReferenceFromUrl(soundUrl)
                // createAudioFile makes the audio directory if it is missing, so getFile always
                // has a parent folder to write into.
                val downloadTask = storageReference.getFile(
                    createAudioFile(
                        context,
                        "audio",
                        musics.categoryId,
                        "ogg"
                    )
                )
                downloadTask.addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                    // Firebase runs these task listeners on the main thread by default, so they
                    // can touch the row's views directly.
                    override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot) {
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).tag =
                            ""
                        setDownloadReady(true)
                        // Builds the same path the task wrote to, so localPathSound points at the
                        // downloaded file.
                        val file = createAudioFile(
                            context,
                            "audio",
                            musics.categoryId,
                            "ogg"
                        )
                        musics.isRewarded = true
                        musics.localPathSound = file.toString()
                        RoomDbHelper.getDatabase().musicDao.updateMusic(musics)
                        onDownloadFinished(musics)
                    }
                })
                
                // The ring's maximum is the file size and its value is the bytes received so far.
                // For example, 500000 of 2000000 bytes fills a quarter of the ring; the start
                // angle is set again on every event.
                downloadTask.addOnProgressListener(object : OnProgressListener<FileDownloadTask.TaskSnapshot> {
                    override fun onProgress(snapshot: FileDownloadTask.TaskSnapshot) {
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress)
                            .setStartAngle(270)
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress)
                            .setMaxProgress((snapshot.totalByteCount.toDouble()))
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress)
                            .setCurrentProgress((snapshot.bytesTransferred.toDouble()))
                    }
                })
                
                downloadTask.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        // The flag is cleared before onDownloadFinished so that it hides the
                        // progress ring and shows the download icon again.
                        setDownloadReady(false)
                        onDownloadFinished(musics)
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).tag =
                            ""
                        Toast.makeText(
                            context,
                            "Something went wrong. Please try again later",
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.i("checkFail", e.localizedMessage.toString())
                    }
                })
            } else {
                // The file already exists and its path and database row are already updated, so
                // the row moves straight to the finished state.
                downloadReady = true
                onDownloadFinished(musics)
            }
        }
    }
    
    
    /**
     * Checks for filesDir/audio/<categoryId>.ogg. When the file is found, it marks the item
     * rewarded, stores the path and saves the row; the result is also stored in downloadReady.
     */
    private fun isAlreadyDownloaded(musics: Musics): Boolean {
        val cw = ContextWrapper(context)
        val directory: File = File(cw.filesDir, "audio")
        if (directory.exists()) {
            // Finding the directory is enough to reset the busy tag, whether or not the file
            // itself exists.
            itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).tag = ""
            
            val audioFile =
                File(
                    directory,
                    String.format("%s.%s", musics.categoryId, "ogg")
                )
            downloadReady = if (audioFile.exists()) {
                musics.isRewarded = true
                val file = File(
                    directory,
                    String.format("%s.%s", musics.categoryId, "ogg")
                )
                musics.localPathSound = file.toString()


                RoomDbHelper.getDatabase().musicDao.updateMusic(musics)
                
                true
            } else {
                false
            }
        }
        // When the audio directory does not exist, the field keeps whatever value an earlier call
        // left in it, and that value is returned.
        return downloadReady
    }
    
    
    /**
     * Sends the play or stop request and then wires the SeekBar with the item's stored volume.
     */
    private fun playMusic(musics: Musics) {
        dispatchPlaybackIntent(musics)
        
        bindSeekbar(musics)
    }
    
    /**
     * Builds one service Intent and three broadcast Intents, fills them by the downloaded and
     * playing flags, starts the service and then sends the broadcasts. isPlaying is read but not
     * changed here.
     */
    private fun dispatchPlaybackIntent(musics: Musics) {
        val serviceIntent = Intent(context, MusicPlayerService::class.java)
        var mediaActionModel: MediaActionModel? = null
        val globalActionIntent = Intent("localReceiver")
        val musicActionIntent = Intent("localMusicBroadcast")
        musicActionIntent.putExtra("musicId", musics.categoryId)
        val exoPlayerActionIntent = Intent("intentMusicExo")
        exoPlayerActionIntent.putExtra("musicId", musics.categoryId)
        
        
        // An item that is not downloaded is handled only through the streaming ("Exo") actions:
        // stop when playing, otherwise buffer and play while the service is told to stop.
        if (!musics.isDownloaded()) {
            // In this branch the service Intent gets no action and no model, yet it is still
            // started below.
            if (musics.isPlaying) {
                musicActionIntent.putExtra("action", "stop")
                globalActionIntent.putExtra("globalAction", "stop")
                globalActionIntent.putExtra("ifMusicIsNull", true)
                exoPlayerActionIntent.putExtra(
                    "action",
                    "stopExo"
                )
                
                musicCallback.releasePlayer()
            } else {
                // Before a preview starts, any local playback in the service is stopped with a
                // STOP_MEDIA model, and the row is told to buffer.
                serviceIntent.action = "stop"
                globalActionIntent.putExtra("globalAction", "stop")
                mediaActionModel = MediaActionModel(
                    MediaCategory.MUSIC,
                    MediaAction.STOP_MEDIA,
                    musics,
                    null,
                    null,
                    false
                )
                serviceIntent.putExtra(
                    "mediaActionModel",
                    mediaActionModel
                )
                musicActionIntent.putExtra("action", "buffer")
                exoPlayerActionIntent.putExtra(
                    "action",
                    "playExo"
                )
            }
        } else {
            // For a downloaded item the preview player is always released, and the preview is also
            // told to stop in both sub-branches.
            musicCallback.releasePlayer()
            if (musics.isPlaying) {
                
                exoPlayerActionIntent.putExtra(
                    "action",
                    "stopExo"
                )
    
                // Stopping a downloaded track sends the global stop with fromExoPlayer and
                // ifMusicIsNull set, as well as a STOP_MEDIA model for the service.
                serviceIntent.action = "stop"
                globalActionIntent.putExtra("globalAction", "stop")
                globalActionIntent.putExtra("fromExoPlayer", true)
                globalActionIntent.putExtra("ifMusicIsNull", true)
                musicActionIntent.putExtra("action", "stop")
                
                mediaActionModel = MediaActionModel(
                    MediaCategory.MUSIC,
                    MediaAction.STOP_MEDIA,
                    musics,
                    null,
                    null,
                    false
                )
    
            } else {
                exoPlayerActionIntent.putExtra(
                    "action",
                    "stopExo"
                )
        
                musicActionIntent.putExtra("action", "play")
                
                // Playback starts at the volume saved from the SeekBar, sent in the same
                // "updateMusicVolume" extra that the volume Intents use.
                serviceIntent.action = "play"
                serviceIntent.putExtra(
                    "updateMusicVolume",
                    musics.seekbarProgress
                )
                globalActionIntent.putExtra("globalAction", "play")
                mediaActionModel = MediaActionModel(
                    MediaCategory.MUSIC,
                    MediaAction.PLAY_MEDIA,
                    musics,
                    null,
                    null,
                    false
                )
            }
            // The model is attached in both downloaded cases; it is STOP_MEDIA or PLAY_MEDIA
            // depending on isPlaying.
            serviceIntent.putExtra(
                "mediaActionModel",
                mediaActionModel
            )
        }
        
        
        // Only a ROLActivity can start and bind the service here, and any other host throws before
        // a broadcast is sent.
        if (context is ROLActivity) {
            val activity: ROLActivity = context
            // start service and bind to it
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                activity.startForegroundService(serviceIntent)
            } else {
                activity.startService(serviceIntent)
            }
            activity.bindToService(serviceIntent)
        } else {
            throw Exception("Activity not inherited from BaseActivity")
        }
        
        
        
        // The broadcasts go out in this order: preview action, global action, then per-music
        // action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(exoPlayerActionIntent)
        LocalBroadcastManager.getInstance(context).sendBroadcast(globalActionIntent)
        LocalBroadcastManager.getInstance(context).sendBroadcast(musicActionIntent)
        
    }
    
    /**
     * Sets the SeekBar to the saved volume and installs a listener that sends volume changes to
     * the service and saves them to the database.
     */
    private fun bindSeekbar(musics: Musics) {
        val seekbarIntent = Intent("seekbarProgress")
        itemView.findViewById<SeekBar>(R.id.frgMusic_musicSeekbar)
        .also { musicSeekbar ->
            musicSeekbar.progress = musics.seekbarProgress
            // These extras are set again in onStopTrackingTouch before the Intent is sent, so only
            // the values at release time are broadcast.
            seekbarIntent.putExtra("seekbarProgress", musicSeekbar.progress)
            seekbarIntent.putExtra("musicId", musics.categoryId)
            // A SeekBar holds one change listener, so this one replaces the listener set in
            // bindClickListeners until the next bind. The viewPagerTouchIntercept broadcasts stop
            // as well.
            musicSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only user drags are handled, so setting progress above does not cause a
                    // service call.
                    if (fromUser) {
                        val intent = Intent(
                            context,
                            MusicPlayerService::class.java
                        )
                        intent.action = "updateMusicVolume"
                        intent.putExtra("musicRawId", musics.categoryId)
                        intent.putExtra("updateMusicVolume", progress)
                        // The in-memory item is updated, and a copy holding the new value is saved
                        // on every step of the drag.
                        musics.seekbarProgress = progress
                        
                        RoomDbHelper.getDatabase().musicDao.updateMusic(
                            musics.copy(seekbarProgress = progress)
                        )
                        
                        context.startService(intent)
                    }
                }
                
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekbarIntent.putExtra(
                        "seekbarProgress",
                        musics.seekbarProgress
                    )
                    seekbarIntent.putExtra("musicId", musics.categoryId)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(seekbarIntent)
                    
                }
            })
        }
    }
    
    private fun bindMusicName(musics: Musics) {
        itemView.findViewById<TextView>(R.id.frgMusic_txvMusicName).text = musics.name
    }
    
    /**
     * Shows pause while the item is playing and play otherwise.
     */
    private fun updatePlayIcons(musics: Musics) {
        if (musics.isPlaying) {
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.VISIBLE
        }
    }

    /**
     * Asks MusicPlayerService to handle deleting this category through the "deleteMusic" action.
     */
    private fun sendDeleteIntent(musics: Musics) {
        val intent = Intent(
            context,
            MusicPlayerService::class.java
        )
        intent.action = "deleteMusic"
        intent.putExtra("musicId", musics.categoryId)
        context.startService(intent)
    }
    
    /**
     * Returns <filesDir>/<dirName>/<fileName>.<fileExt> and creates the directory if needed. For
     * example, ("audio", "42", "ogg") gives filesDir/audio/42.ogg; the mkdirs result is not
     * checked.
     */
    private fun createAudioFile(context: Context, dirName: String, fileName: String, fileExt: String): File {
        val cw = ContextWrapper(context)
        val directory: File = File(cw.filesDir, dirName)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return File(directory, String.format("%s.%s", fileName, fileExt))
    }
    
    
    /**
     * Deletes in this order: the service request, logging, clearing the model and saving it, then
     * the broadcast and icon updates. The icon check runs on the already cleared item.
     */
    private fun onDeleteClicked(musics: Musics) {
        sendDeleteIntent(musics)
        musicCallback.logSoundSelection("DELETE", musics.categoryId, musics.name)
        
        // Clearing isRewarded and localPathSound undoes what a successful download set.
        musics.isRewarded = false
        musics.isPlaying = false
        musics.localPathSound = ""
        
        RoomDbHelper.getDatabase().musicDao.updateMusic(musics)
        
        val intent =
            Intent("deleteMusic")
        // Passing Musics as an extra compiles only if it is Parcelable or Serializable, so
        // receivers get a copy of the cleared item.
        intent.putExtra("deleteMusic", musics)
        intent.putExtra("action", "stopExo")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        
        // The play and download icons come back only for a paid item that now reads as not
        // downloaded. The delete icon is hidden in every case.
        if (
            musics.isPaid() &&
            !musics.isDownloaded()
        ) {
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
            
        }
        itemView.findViewById<ImageView>(R.id.frgMusic_imgDeleteMusic).visibility = View.INVISIBLE
    }

    /**
     * Paid items start a download only for a subscriber whose subscription is not paused, and
     * otherwise fall back to showPreparing. Free items need storage permission and then either a
     * free trial slot or a subscription.
     */
    private fun onPlayRequested(musics: Musics) {
        subscriptionsPreferences = SubscriptionPrefs(context)
        if (musics.isPaid()) {
            if (!subscriptionsPreferences.isSubsPaused) {
                if (subscriptionsPreferences.isSubscribed) {
                    // Without storage permission a permission request is made instead, and the
                    // download must be started again by another click.
                    if (permissionChecker.ensureStoragePermission()) {
                        // The ring is reset to 0 of 100 so that no earlier value shows before the
                        // first progress event.
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).setMaxProgress(100.0)
                        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).setCurrentProgress(0.0)
                        startDownload(musics)
                    } else permissionChecker.requestStoragePermission()
                } else showPreparing(musics, adapterPosition)
            } else showPreparing(musics, adapterPosition)
        } else {
            if (permissionChecker.ensureStoragePermission()) {
                itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).setMaxProgress(100.0)
                itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).setCurrentProgress(0.0)

                // consumeTrialSlot runs first, so the counter moves even when the user is
                // subscribed.
                if (consumeTrialSlot()) {
                    startDownload(musics)
                }
                else if (subscriptionsPreferences.isSubscribed){
                    startDownload(musics)
                }
                else {
                    // The nullable cast still throws if the context is some other Activity type;
                    // only a null context skips the dialog.
                    val activity = context as DashboardActivity?
                    activity?.showExceedLimitDialog()
                }
            } else permissionChecker.requestStoragePermission()
        }
    }
    
    // Counts free downloads; once the limit is reached, a new slot opens at the saved day and hour
    private fun consumeTrialSlot(): Boolean {
        val currentCount = subscriptionsPreferences.musicDownloadCount
        // Timestamp inherits Date.getDay, which gives the weekday from 0 (Sunday) to 6 (Saturday),
        // and getHours, which gives 0 to 23.
        val trialDay = Timestamp(System.currentTimeMillis()).day
        val trialHour = Timestamp(System.currentTimeMillis()).hours

        // Count 0 starts a trial window, and 2 is the limit that may reopen it. Every other count,
        // for example 1, just adds one and allows the download.
        return when (currentCount) {
            0 -> {
                val newCount = currentCount + 1
                subscriptionsPreferences.musicDownloadCount = newCount

                // The next weekday is saved, with Saturday (6) wrapping to Sunday (0). For
                // example, Wednesday (3) at 14:00 saves day 4 and hour 14.
                subscriptionsPreferences.savedDay = if (trialDay != 6) trialDay + 1 else 0
                subscriptionsPreferences.savedHour = trialHour

                true
            }

            2 -> {
                val savedDay = subscriptionsPreferences.savedDay
                val savedHour = subscriptionsPreferences.savedHour

                // On the saved weekday a slot opens at or after the saved hour. With day 4 and
                // hour 14, Thursday at 15 resets and allows, and Thursday at 10 refuses.
                if (savedDay == trialDay) {
                    if (savedHour == trialHour) {

                        subscriptionsPreferences.musicDownloadCount = 0
                        subscriptionsPreferences.savedDay = -1
                        subscriptionsPreferences.savedHour = -1
                        true
                    } else {

                        if (trialHour > savedHour) {
                            subscriptionsPreferences.savedDay = -1
                            subscriptionsPreferences.savedHour = -1
                            subscriptionsPreferences.musicDownloadCount =  0

                            true
                        } else {
                            false
                        }
                    }

                } else {
                    // On other weekdays a gap of 1 to 5 days after the saved weekday resets and
                    // allows. With day 4, Friday (5) gives 1 and allows; Wednesday (3) gives -1
                    // and refuses.
                    if (trialDay - savedDay in 1..5) {
                        subscriptionsPreferences.musicDownloadCount = 0
                        subscriptionsPreferences.savedDay = -1
                        subscriptionsPreferences.savedHour = -1

                        true
                    } else {
                        false
                    }
                }
            }

            else -> {
                val newCount = currentCount + 1
                subscriptionsPreferences.musicDownloadCount = newCount
                true
            }
        }
    }

    
    /**
     * Attaches the row's click handlers and the default SeekBar listener to the item bound now.
     * Each handler first resets the back-press count.
     */
    private fun bindClickListeners(musics: Musics, titleCallbacks: TitleCallbacks) {
        itemView.findViewById<ImageView>(R.id.frgMusic_imgPlayMusic)
            .setOnClickListener(object : View.OnClickListener {
                // Play and pause share playMusic, which stops or starts depending on the item's
                // isPlaying flag.
                override fun onClick(v: View?) {
                    titleCallbacks.resetBackPressCount()
                    playMusic(musics)
                }
            })
        
        itemView.findViewById<ImageView>(R.id.frgMusic_imgPauseMusic)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    titleCallbacks.resetBackPressCount()
                    playMusic(musics)
                }
            })
        
        itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    titleCallbacks.resetBackPressCount()
                    onDownloadClicked(musics)
                }
            })
        
        itemView.findViewById<ImageView>(R.id.frgMusic_imgDeleteMusic)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    titleCallbacks.resetBackPressCount()
                    onDeleteClicked(musics)
                }
            })

        // One Intent is reused for touch start and touch stop, and the "seekbarTouch" extra is
        // overwritten each time.
        val viewPagerInterceptIntent = Intent("viewPagerTouchIntercept")
        //region Seekbar OnSeekChange Listener

        itemView.findViewById<SeekBar>(R.id.frgMusic_musicSeekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private val seekbarIntent = Intent("seekbarProgress")

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                viewPagerInterceptIntent.putExtra("seekbarTouch", true)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(viewPagerInterceptIntent)
            }

            // During the drag only the service and the in-memory item change. The database is
            // written once, in onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val intent = Intent(
                        context,
                        MusicPlayerService::class.java
                    )
                    intent.action = "updateMusicVolume"
                    intent.putExtra("musicRawId", musics.categoryId)
                    intent.putExtra("updateMusicVolume", progress)
                    musics.seekbarProgress = progress
                    context.startService(intent)
                }
            }

            override fun onStopTrackingTouch(seekbar: SeekBar) {

                viewPagerInterceptIntent.putExtra("seekbarTouch", false)
                LocalBroadcastManager.getInstance(context).sendBroadcast(viewPagerInterceptIntent)
                // The saved copy takes the bar's final position, while the broadcast below uses
                // the last value the user dragged to.
                RoomDbHelper.getDatabase().musicDao.updateMusic(
                    musics.copy(seekbarProgress = seekbar.progress)
                )

                seekbarIntent.putExtra("seekbarProgress", musics.seekbarProgress)
                seekbarIntent.putExtra("musicId", musics.categoryId)
                LocalBroadcastManager.getInstance(context).sendBroadcast(seekbarIntent)

            }
        })
        //endregion
    }

    /**
     * With no connection only a Toast is shown and no gating or download runs.
     */
    private fun onDownloadClicked(musics: Musics) {
        if (NetworkUtils.isConnected(activity)) {
            onPlayRequested(musics)
        } else {
            Toast.makeText(activity, "Check Internet Connection", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Sets the ring to 30 and hands the item and its position to the fragment callback instead of
     * downloading.
     */
    private fun showPreparing(musics: Musics, pos: Int) {
        itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).setCurrentProgress(30.0)
        musicCallback.onMusicSelected(musics, pos)
    }
    
    
    /**
     * On success it logs the download, hides the ring and download icon, reports "downloaded" and
     * broadcasts the item as "addMusic". Otherwise it only hides the ring and shows the download
     * icon again.
     */
    private fun onDownloadFinished(musics: Musics) {
        if (downloadReady) {
            musics.isPlaying = false
            musicCallback.logSoundSelection("DOWNLOAD", musics.categoryId, musics.name)


            itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).visibility =
                View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility =
                View.GONE

            // The state update reads adapterPosition at the time the download finishes.
            musicCallback.updateDownloadState(musics.categoryId, "downloaded", adapterPosition)

            val intent = Intent("addMusic")
            intent.putExtra("addMusic",musics)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            
        } else {
            
            
            itemView.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress).visibility =
                View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.frgMusic_imgDownloadMusic).visibility =
                View.VISIBLE
        }
    }
}
