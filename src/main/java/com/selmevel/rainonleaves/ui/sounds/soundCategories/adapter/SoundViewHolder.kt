/*
 * Renders one sound row in a RecyclerView and handles its play, pause, volume, download and delete
 * buttons. Playback requests go to MusicPlayerService, either through a started service intent or
 * through local broadcasts to the exo player and other listeners. Downloads fetch the sound and
 * its image from Firebase Storage into files from MediaDownloader, then save the local paths
 * through Room. A download is gated first by paid status, subscription and storage permission, and
 * then, for items that are not paid, by a download quota kept in SubscriptionPrefs. bind must run
 * before any click, because it sets the lateinit callback, storage and progress ring that the
 * handlers use.
 */
package com.selmevel.rainonleaves.ui.sounds.soundCategories.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.github.ybq.android.spinkit.SpinKitView
import com.google.firebase.storage.FirebaseStorage
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.animation.AnimationHelper
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.broadcast.PermissionChecker
import com.selmevel.rainonleaves.ui.wallpaper.WallpaperCallbacks
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.database.EntityModels.isDownloaded
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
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

/**
 * RecyclerView reuses one holder for many rows, so each bind replaces the click listeners. Every
 * handler then works on the Wallpapers object passed to the latest bind and changes its fields,
 * such as isPlaying, seekbarProgress and the local paths, directly.
 */
class SoundViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val context: Context = itemView.context
    var imageDownloaded = false
    /**
     * Set true by a cache hit or a successful audio download in startDownload, and false by the
     * audio failure listener. showDownloadedState reads it to choose between showing the full
     * downloaded controls and only hiding the ring.
     */
    var audioDownloaded = false
    private var category: Categories? = Categories()
    /**
     * Reassigned to a fresh service intent by resetPlayerState, togglePlayback and the volume
     * listener. Reading it before any of those has run throws, because it is lateinit.
     */
    lateinit var intent: Intent
    /**
     * After bind, this is the download ring from the row layout. startDownload and startPaidCheck
     * write its progress values.
     */
    lateinit var progressBar: CircularProgressIndicator
    /**
     * Built once per holder from the row's context and reused for every storage permission check.
     */
    private val permissionChecker : PermissionChecker = PermissionChecker(context)


    /**
     * Supplies the fade animations used by showSeekBar and hideSeekBar.
     */
    private val seekBarHelper = AnimationHelper()

    // Holds local download paths and checks if previously downloaded
    lateinit var storage: MediaDownloader
    // Subscription preferences for user tier
    lateinit var subscriptionsPreferences: SubscriptionPrefs

    // Callback to communicate item state back to parent
    lateinit var soundItemCallback: WallpaperCallbacks

    /**
     * Replaces the standalone indicator that bind creates with the ring inside the row layout, so
     * progress writes reach the view the user sees.
     */
    private fun bindProgressIndicator(){
        progressBar = itemView.findViewById(R.id.progressDownloadingSound)
    }

    private fun loadImage(wallpapers: Wallpapers) {
        // Compares against the enum constant's name, so the stored type must match it exactly,
        // case included.
        if (wallpapers.type == ContentType.LOCAL.name) {
            // Finds a drawable whose resource name equals wallpapersId in this app's package, so
            // LOCAL items need a bundled drawable with that name.
            val imageResourceId = context.resources.getIdentifier(
                wallpapers.wallpapersId, "drawable", context
                    .packageName
            )
            val wallpaper: Drawable? = ContextCompat.getDrawable(itemView.context, imageResourceId)
            itemView.findViewById<ImageView>(R.id.imageView_templateMusicCategoriesLoadedInViewPager_musicWallpaper)
                .setImageDrawable(wallpaper)
        } else {
            // The signature is keyed on the DPI-specific URL. With DiskCacheStrategy.ALL, a
            // changed URL therefore gets a new cache entry instead of reusing the old image.
            val requestOptions = RequestOptions()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(ObjectKey(wallpapers.imagePerDPI(context)))
            val request = Glide.with(context)
                .load(wallpapers.imagePerDPI(context))
            request.transition(DrawableTransitionOptions.withCrossFade())
            request.apply(requestOptions)
                .placeholder(com.relaxsoul.oceansounds.R.color.wallpaperPlaceHolder)
                .error(com.relaxsoul.oceansounds.R.color.wallpaperPlaceHolder)
                .into(itemView.findViewById<ImageView>(R.id.imageView_templateMusicCategoriesLoadedInViewPager_musicWallpaper))
        }
    }

    private fun bindTitle(wallpapers: Wallpapers) {
        val soundTitle = itemView.findViewById<TextView>(R.id.textView_musicSubCategoriesFragment_txvMusicCategoryName)
        soundTitle.text = wallpapers.name
    }

    /**
     * INVISIBLE keeps the hidden icon's layout space, so swapping play and pause does not shift
     * the row.
     */
    private fun updatePlayPauseIcons(wallpapers: Wallpapers) {
        if (wallpapers.isPlaying) {
            itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.INVISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.INVISIBLE
        }
    }

    /**
     * Returns the row to its not-downloaded look and tells MusicPlayerService to drop this
     * wallpaper, for example after deleteSound clears the local path.
     */
    private fun resetPlayerState(wallpapers: Wallpapers) {
        // Paid items also stop the exo player for this wallpaper and hide the global stop icon.
        if (wallpapers.isPaid()) {
            val intentExo = Intent("exoSoundIntent")
            intentExo.putExtra("wallpaperId", wallpapers.wallpapersId)
            intentExo.putExtra("action", "stopExo")
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentExo)
            soundItemCallback.hideGlobalStop()
        }

        // Only the download and play icons stay visible. The buffer spinner, pause, delete,
        // volume, progress ring and seek bar are all removed from layout.
        itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
        itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.GONE
        itemView.findViewById<CircularProgressIndicator>(R.id.progressDownloadingSound).visibility = View.GONE
        val seekBar = itemView.findViewById<SeekBar>(R.id.soundSeekbar)
        hideSeekBar(seekBar)

        // Cleared before the service call, so the next bind or toggle treats the item as stopped.
        wallpapers.isPlaying = false

        // The "delete" action carries the wallpaper id so the service can tell which sound to
        // remove.
        intent = Intent(context, MusicPlayerService::class.java)
        intent.action = "delete"
        intent.putExtra("wallpaperId", wallpapers.wallpapersId)
        context.startService(intent)
    }

    /**
     * Returns true when MediaDownloader finds local files for this item, and shows the downloaded
     * controls in that case. startDownload uses it to skip the network fetch.
     */
    private fun tryLoadCachedSound(wallpapers: Wallpapers): Boolean {
        return if (storage.updateLocalPaths(wallpapers,null,null)) {
            showDownloadedState(wallpapers)
            true
        } else false
    }

    /**
     * Decides the next state from two facts: whether the sound is downloaded and whether it is
     * playing. Streamed sounds are handled by the exo player through the "intentExo" broadcast.
     * Downloaded sounds are handled by MusicPlayerService through a MediaActionModel. In every
     * branch, the service is started and the three broadcasts are sent afterwards.
     */
    private fun togglePlayback(wallpapers: Wallpapers) {
        val play = itemView.findViewById<ImageView>(R.id.imgPlaySound)
        // The tag is cleared on every toggle and set to the wallpaper id only when a downloaded
        // sound is started below.
        play.tag = ""
        intent = Intent(context, MusicPlayerService::class.java)
        val localIntent = Intent("localReceiver")
        val categoriesIntent = Intent("updateStates")
        categoriesIntent.putExtra("wallpaperId", wallpapers.wallpapersId)
        val intentExo = Intent("intentExo")
        intentExo.putExtra("wallpaperId", wallpapers.wallpapersId)

        var mediaActionModel : MediaActionModel? = null

        // Not downloaded means the sound streams, so the exo broadcast carries the real play or
        // stop decision.
        if (!wallpapers.isDownloaded()) {
            if (wallpapers.isPlaying) {
                soundItemCallback.logSoundSelection("PAUSE", wallpapers.wallpapersId,wallpapers.name)
                categoriesIntent.putExtra("action", "stop")
                localIntent.putExtra("globalAction", "stop")
                localIntent.putExtra("IfWallpaperIsNull", true)
                intentExo.putExtra("action", "stopExo")
            } else {

                // Starting a stream sends STOP_MEDIA to the service so its local playback ends
                // while exo plays. Listeners of "updateStates" get "buffer" until playback begins.
                soundItemCallback.logSoundSelection("PLAY", wallpapers.wallpapersId,wallpapers.name)
                intent.setAction("stop")
                localIntent.putExtra("globalAction", "stop")
                mediaActionModel = MediaActionModel(
                    MediaCategory.WALLPAPER,
                    MediaAction.STOP_MEDIA,
                    null,
                    wallpapers,
                    null,
                    false
                )
                intent.putExtra("mediaActionModel", mediaActionModel)
                categoriesIntent.putExtra("action", "buffer")
                intentExo.putExtra("action", "playExo")
            }

        } else {
            // A downloaded sound plays through the service, so exo is told to stop in both the
            // pause and play cases.
            intentExo.putExtra("action", "stopExo")
            if (wallpapers.isPlaying) {
                soundItemCallback.logSoundSelection("PAUSE", wallpapers.wallpapersId,wallpapers.name)
                intent.setAction("stop")
                categoriesIntent.putExtra("action", "stop")
                localIntent.putExtra("globalAction", "stop")
                localIntent.putExtra("fromExoPlayer", true)
                localIntent.putExtra("ifMusicIsNull", true)
                mediaActionModel = MediaActionModel(
                    MediaCategory.WALLPAPER,
                    MediaAction.STOP_MEDIA,
                    null,
                    wallpapers,
                    null,
                    false
                )

            } else {
                // Example: a downloaded, stopped item with seekbarProgress 60 sends "play" with
                // updateSoundVolume 60, so playback starts at the volume last set on the seek bar.
                val imgPlay = itemView.findViewById<ImageView>(R.id.imgPlaySound)
                imgPlay.tag = wallpapers.wallpapersId
                soundItemCallback.logSoundSelection("PLAY", wallpapers.wallpapersId,wallpapers.name)
                categoriesIntent.putExtra("action", "play")
                intent.setAction("play")
                intent.putExtra("updateSoundVolume",wallpapers.seekbarProgress)
                localIntent.putExtra("globalAction", "play")

                mediaActionModel = MediaActionModel(
                    MediaCategory.WALLPAPER,
                    MediaAction.PLAY_MEDIA,
                    null,
                    wallpapers,
                    null,
                    false
                )

            }

            intent.putExtra("mediaActionModel", mediaActionModel)

        }

        // Playback needs ROLActivity's bindToService, so a row whose context is any other kind of
        // activity throws here.
        val activity = context as? ROLActivity
            ?: throw Exception("Activity not inherited from BaseActivity")

        // From API 26, startForegroundService is used to start the service. Older versions use
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
        // Binding comes after the start call, so the service is already started when the activity
        // binds to it.
        activity.bindToService(intent)

        // The broadcasts go out in this order: exo first, then the global "localReceiver", then
        // the categories "updateStates".
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentExo)
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)
        LocalBroadcastManager.getInstance(context).sendBroadcast(categoriesIntent)

    }

    /**
     * Clears localPathSound, so isDownloaded no longer holds for this item, then writes the row
     * through insertWallpaper before resetting the views and the service.
     */
    private fun deleteSound(wallpapers: Wallpapers) {
        wallpapers.localPathSound=""
        soundItemCallback.logSoundSelection("DELETE", wallpapers.wallpapersId, wallpapers.name)
        RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpapers)
        resetPlayerState(wallpapers)
    }

    /**
     * Switches the row between the play/pause icons and the volume seek bar, saves the choice in
     * isSeekbarShown, and broadcasts it with the wallpaper id.
     */
    private fun toggleSeekBar(wallpaper: Wallpapers,backPressCallback: TitleCallbacks) {

        val volumeSeekbar = itemView.findViewById<SeekBar>(R.id.soundSeekbar)
        val intent = Intent("volumeSeekbarBroadcast")
        intent.putExtra("wallpaperId",wallpaper.wallpapersId)
        // isVisible is true only for VISIBLE. The else branch tests for GONE, which is the state
        // hideSeekBar leaves.
        if (volumeSeekbar.isVisible) {

            if (wallpaper.isPlaying){
                itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.VISIBLE
            }else{
                // Only the icon that matches isPlaying comes back, so a playing item shows pause
                // and a stopped one shows play.
                itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
            }
            hideSeekBar(volumeSeekbar)
            wallpaper.isSeekbarShown=false
            intent.putExtra("seekbarFlag",wallpaper.isSeekbarShown)

        } else if (volumeSeekbar.visibility == View.GONE) {
            // Both playback icons are removed while the seek bar occupies their place.
            itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.GONE
            showSeekBar(volumeSeekbar)
            wallpaper.isSeekbarShown=true
            intent.putExtra("seekbarFlag",wallpaper.isSeekbarShown)
            // The bar starts at the saved seekbarProgress, so reopening it shows the last volume
            // chosen.
            volumeSeekbar.progress = wallpaper.seekbarProgress
            volumeSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only user drags are acted on. Setting progress in code, as the line above
                    // does, fires no service call or database write.
                    if (fromUser) {
                        // below line will invoke audio player to set
                        // current volume to player.
                        this@SoundViewHolder.intent = Intent(context, MusicPlayerService::class.java)
                        this@SoundViewHolder.intent.action = "updateVolume"
                        this@SoundViewHolder.intent.putExtra("wallpaperId", wallpaper.wallpapersId)
                        this@SoundViewHolder.intent.putExtra("updateSoundVolume", progress)
                        wallpaper.seekbarProgress = progress
                        // Each step of a drag starts the service with "updateVolume" and writes a
                        // copy of the row holding the new progress. A long drag therefore produces
                        // many writes.
                        RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper.copy(seekbarProgress = progress))
                        context.startService(this@SoundViewHolder.intent)

                    }
                }

                // Sets the parent's loading state for as long as the user's finger is on the bar.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    soundItemCallback.setLoading(true)

                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    soundItemCallback.setLoading(false)

                }
            })
        }
        // Sent in both branches. When the bar is neither VISIBLE nor GONE, it is sent without a
        // seekbarFlag extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)



    }

    /**
     * Casts the context to Activity for NetworkUtils. When the device is offline, only a toast is
     * shown and no gating or download runs.
     */
    private fun checkConnectionThenDownload(wallpapers: Wallpapers,backPressCallback: TitleCallbacks) {
        if (!NetworkUtils.isConnected(context as Activity)) {
            Toast.makeText(context, "Check Internet Connection", Toast.LENGTH_LONG).show()
        } else {
            handleDownloadRequest(wallpapers, backPressCallback)
        }
    }

    private fun showDownloadedState(wallpapers: Wallpapers) {
        // A finished sound download shows the downloaded controls; the image alone does not.
        // Otherwise only the progress ring is hidden.
        if (audioDownloaded) {

            soundItemCallback.logSoundSelection("DOWNLOAD", wallpapers.wallpapersId, wallpapers.name)
            // Clearing downloadInProgress here marks the end of the download that startDownload
            // flagged.
            wallpapers.downloadInProgress = false
            itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
            itemView.findViewById<CircularProgressIndicator>(R.id.progressDownloadingSound).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.VISIBLE
            // For paid items, the lock icon is removed once the sound is local.
            if (wallpapers.isPaid()) {
                itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.GONE
            }
        } else if (!audioDownloaded) {

            progressBar.visibility = View.GONE
        }
    }

    /**
     * The same type, id and extension always give the same call, so the file used by getFile and
     * the path stored afterwards come from identical arguments.
     */
    private fun buildLocalFile(type: String, wallpaperId: String, extension: String): File =
        storage.getDownloadFile(type, wallpaperId, extension)


    /** Downloads the sound and its image to local storage */
    private fun startDownload(wallpaper: Wallpapers) {
        // Runs only when an ogg URL exists. A null or empty URL makes the whole download a no-op.
        if (wallpaper.soundUrlOgg != "" && wallpaper.soundUrlOgg != null) {
            soundItemCallback.stopPreview(wallpaper.wallpapersId)
            wallpaper.downloadInProgress = true
            // On a cache hit, tryLoadCachedSound has already called showDownloadedState, possibly
            // before audioDownloaded was set. Setting the flag and calling again makes sure the
            // full downloaded controls appear.
            if (tryLoadCachedSound(wallpaper)) {
                audioDownloaded = true
                showDownloadedState(wallpaper)
                return
            }
            // Passes the adapter position so the parent can update this row while the download
            // runs.
            soundItemCallback.updateDownloadState(wallpaper.wallpapersId, "downloading",adapterPosition)

            // Sets a 0 of 100 start so the ring is empty until the first progress event sets real
            // byte counts.
            progressBar.maxProgress = 100.0
            progressBar.currentProgress = 0.0

            val firebaseStorage = FirebaseStorage.getInstance()
            // The non-null assertion relies on the guard above.
            val audioRef = firebaseStorage.getReferenceFromUrl(wallpaper.soundUrlOgg!!)
            // Falls back to the hdpi URL when no URL exists for the device's density.
            val imageRef = firebaseStorage.getReferenceFromUrl(wallpaper.imagePerDPI(context).ifEmpty { wallpaper.wallpaperUrlhdpi })
            val localAudioFile = buildLocalFile("audio", wallpaper.wallpapersId, "ogg")
            val localImageFile = buildLocalFile("image", wallpaper.wallpapersId, "jpg")

            // The audio and image downloads run as separate tasks that finish independently. Only
            // the audio result changes the row's controls.
            val audioTask = audioRef.getFile(localAudioFile)
            audioTask.addOnSuccessListener {
                audioDownloaded = true
                showDownloadedState(wallpaper)
                wallpaper.localPathSound = buildLocalFile("audio", wallpaper.wallpapersId, "ogg").toString()
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper)
            }
            audioTask.addOnProgressListener { snapshot ->
                progressBar.setStartAngle(270)
                // The ring uses byte counts directly. For example, 500,000 of 2,000,000 bytes
                // transferred fills a quarter of it.
                progressBar.maxProgress = snapshot.totalByteCount.toDouble()
                progressBar.currentProgress = snapshot.bytesTransferred.toDouble()
            }
            audioTask.addOnFailureListener { e ->
                audioDownloaded = false
                showDownloadedState(wallpaper)
                // The row leaves its progress state and shows the download icon again for a retry.
                soundItemCallback.updateDownloadState(wallpaper.wallpapersId, "downloaded", adapterPosition)
                Toast.makeText(context, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show()
                Log.i("checkFail", e.localizedMessage.toString())
            }
            // The image task writes the same Wallpapers object, so whichever success listener runs
            // later saves both local paths that are set by then.
            val imageTask = imageRef.getFile(localImageFile)
            imageTask.addOnSuccessListener {
                imageDownloaded = true
                wallpaper.localPathWallpaper=buildLocalFile("image", wallpaper.wallpapersId, "jpg").toString()
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper)
            }
            // No-op progress listener
            imageTask.addOnProgressListener { }
        }
    }
    /**
     * Must run before any click, because it sets soundItemCallback, storage and progressBar, which
     * every handler uses. The visibility steps at the end undo leftovers from the item this
     * recycled holder showed before.
     */
    fun bind(
        wallpaperModel: Wallpapers,
        backPressCountCallback: TitleCallbacks,
        imageUrl: String,
        categoryFragmentCallback: WallpaperCallbacks
    ) {
        soundItemCallback = categoryFragmentCallback
        storage = MediaDownloader(context)
        // This temporary indicator is replaced at once by bindProgressIndicator with the ring from
        // the layout.
        progressBar = CircularProgressIndicator(itemView.context)
        bindProgressIndicator()
        bindTitle(wallpaperModel)
        loadImage(wallpaperModel)
        bindClickListeners(wallpaperModel, backPressCountCallback)

        // Downloaded items get the volume and delete controls, with play or pause chosen by
        // isPlaying.
        if (wallpaperModel.isDownloaded()) {
            itemView.findViewById<ImageView>(R. id.imgSoundVolume).visibility = View.VISIBLE
            itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.VISIBLE
            updatePlayPauseIcons(wallpaperModel)
        }else if(!wallpaperModel.isDownloaded()){
            // A recycled holder may still show a downloaded sound's controls.
            itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.GONE
            if (wallpaperModel.isPlaying){
                itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.INVISIBLE
                itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.VISIBLE
            }else{
                itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.INVISIBLE
            }

            } else {
            wallpaperModel.isPlaying=false
          itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.INVISIBLE
            itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.INVISIBLE

        }
    }

    fun bindClickListeners(wallpaperModel: Wallpapers, backPressCountCallback: TitleCallbacks) {
        // Play and pause share one handler, because togglePlayback decides the action from
        // isPlaying rather than from which icon was tapped.
        itemView.findViewById<ImageView>(R.id.imgPlaySound).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                backPressCountCallback.resetBackPressCount()
                togglePlayback(wallpaperModel)
            }

        })
        itemView.findViewById<ImageView>(R.id.imgPauseSound).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                backPressCountCallback.resetBackPressCount()
                togglePlayback(wallpaperModel)
            }

        })
        itemView.findViewById<ImageView>(R.id.imgDeleteSound).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                backPressCountCallback.resetBackPressCount()
                deleteSound(wallpaperModel)
            }

        })
        itemView.findViewById<ImageView>(R.id.imgSoundVolume).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                backPressCountCallback.resetBackPressCount()
                toggleSeekBar(wallpaperModel,backPressCountCallback)
            }

        })
        itemView.findViewById<ImageView>(R.id.imgDownloadSound).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                backPressCountCallback.resetBackPressCount()
                checkConnectionThenDownload(wallpaperModel, backPressCountCallback)
            }

        })

    }


    /**
     * Sets the ring to 30 as a visual start and passes the item and its position to the parent,
     * which runs the paid-content check.
     */
    private fun startPaidCheck(wallpapers: Wallpapers,position: Int) {
        progressBar.currentProgress=30.0
        soundItemCallback.onWallpaperSelected(wallpapers,position)

    }

    /**
     * Order of checks: paid items go to the paid check unless the user is subscribed and not
     * paused. Items that are not paid need storage permission and then either quota room or a
     * subscription. When permission is missing, it is requested and the tap ends there, so the
     * user must tap again after granting it.
     */
    private fun handleDownloadRequest(wallpapers: Wallpapers, backPressCallback: TitleCallbacks) {
        subscriptionsPreferences = SubscriptionPrefs(context)
        if(wallpapers.isPaid()){
            // A paused subscription is tested first, so it routes to the paid check even when
            // isSubscribed is also true.
            if(subscriptionsPreferences.isSubsPaused){
                startPaidCheck(wallpapers,adapterPosition)
            }else if (subscriptionsPreferences.isSubscribed ){
                if (!permissionChecker.ensureStoragePermission()) {
                    // Permission missing → request it
                    permissionChecker.requestStoragePermission()
                } else{
                    // Permission granted → update count
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("downloadSoundCount"))
                    startDownload(wallpapers)
                }
            }else{
                startPaidCheck(wallpapers,adapterPosition)
            }
        }else {
            if (!permissionChecker.ensureStoragePermission()) {
                // Request permission if missing
                permissionChecker.requestStoragePermission()
            } else {
                // Permission already granted

                // Update download count/broadcast locally
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("downloadSoundCount"))

                // Decide whether to start download or show exceed limit dialog
                val canStartDownload = updateDailyDownloadQuota() || subscriptionsPreferences.isSubscribed

                // The quota call is evaluated before the subscription test, so it updates the
                // stored count even for subscribers.
                if (canStartDownload) {
                    startDownload(wallpapers)
                } else {
                    // Show the download limit dialog
                    (context as DashboardActivity?)?.showExceedLimitDialog()
                }
            }

        }

    }

    /**
     * Download quota for items that are not paid. The first call (count 0) counts it and stores
     * tomorrow's weekday and the current hour. Counts 1 to 3 just increment, so four downloads
     * pass. At count 4 the call passes only once that stored day and hour are reached, and then
     * resets. Example: first download on Tuesday (day 2) at hour 14 stores day 3, hour 14. The
     * fifth attempt is refused until Wednesday from 14:00, or a weekday number 1 to 5 above it.
     */
    private fun updateDailyDownloadQuota(): Boolean {
        // The count, day and hour live in SubscriptionPrefs, so the quota persists across rows and
        // app restarts.
        val count = subscriptionsPreferences.audioDownloadCount
        // Timestamp.day is the day of the week, from 0 for Sunday to 6 for Saturday, and hours is
        // the hour from 0 to 23.
        val currentDay = Timestamp(System.currentTimeMillis()).day     // still deprecated but OK
        val currentHour = Timestamp(System.currentTimeMillis()).hours
        return when {
            count == 0 -> {
                subscriptionsPreferences.audioDownloadCount = count + 1
                // Tomorrow's weekday, with the week wrapping around. Saturday (6) stores 0 and
                // Sunday (0) stores 1.
                subscriptionsPreferences.savedDay =
                    if (currentDay == 0) 1 else if (currentDay == 6) 0 else currentDay + 1
                subscriptionsPreferences.savedHour = currentHour
                true
            }
            count == 4 -> {
                val savedDay = subscriptionsPreferences.savedDay
                val savedHour = subscriptionsPreferences.savedHour
                when {
                    // On the stored day, the quota reopens from the stored hour onwards. Example:
                    // stored hour 14 passes at 14 or later, but 13 is refused.
                    savedDay == currentDay -> {
                        when {
                            savedHour == currentHour -> {
                                // Resetting the count to 0 means the next call starts a new window
                                // through the count == 0 branch. The -1 values mark that no window
                                // is active.
                                subscriptionsPreferences.audioDownloadCount = 0
                                subscriptionsPreferences.savedDay = -1
                                subscriptionsPreferences.savedHour = -1
                                true
                            }
                            currentHour > savedHour -> {
                                subscriptionsPreferences.savedDay = -1
                                subscriptionsPreferences.savedHour = -1
                                subscriptionsPreferences.audioDownloadCount = 0
                                true
                            }
                            else -> false
                        }
                    }
                    // Example: stored day 3 (Wednesday) and current day 5 (Friday) differ by 2, so
                    // the quota reopens regardless of the hour.
                    currentDay - savedDay in 1..5 -> {
                        subscriptionsPreferences.audioDownloadCount = 0
                        subscriptionsPreferences.savedDay = -1
                        subscriptionsPreferences.savedHour = -1
                        true
                    }
                    else -> false
                }
            }
            else -> {
                // Counts 1, 2 and 3 become 2, 3 and 4, and each of those downloads passes.
                subscriptionsPreferences.audioDownloadCount = count + 1
                true
            }
        }
    }

    /**
     * The fade starts before the bar is made VISIBLE. toggleSeekBar relies on that visibility
     * value to know the bar's state.
     */
    fun showSeekBar(volumeSeekbar: SeekBar) {
        seekBarHelper.fadeIn(volumeSeekbar)
        volumeSeekbar.visibility = View.VISIBLE
    }

    /**
     * Sets GONE right after starting the fade, so toggleSeekBar sees the bar as hidden at once.
     */
    fun hideSeekBar(volumeSeekbar: SeekBar) {
        seekBarHelper.fadeOut(volumeSeekbar)
        volumeSeekbar.visibility = View.GONE
    }


}
