/*
 * Shows one meditation row in a RecyclerView and downloads that meditation's audio and wallpaper
 * from Firebase Storage. bind stores the item and listener, then resets the four progress
 * segments, the click handlers and the number color. A tap on the download icon goes through
 * handleClick, which checks paid status, subscription state, connectivity and storage permission
 * before it either calls startDownload or hands the item back to the listener. startDownload
 * starts two Storage file downloads. Audio progress events feed DownloadListener, which keeps one
 * 100 ms Handler chain animating the segments through the shared progressRunnable field. When the
 * audio succeeds or fails, that chain stops, the outcome goes into downloaded, paths are saved to
 * Room and the bars are hidden.
 */
package com.selmevel.rainonleaves.ui.meditations.meditations.adapter

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnProgressListener
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.broadcast.PermissionChecker
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.ui.meditations.meditations.MeditationCourseActivity
import com.selmevel.rainonleaves.ui.meditations.meditations.listener.MeditationListener
import java.io.File

class MeditationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Replaced on every bind. The click listeners read this property when the tap happens, so they
     * act on whichever item is bound at that moment.
     */
    var meditation: Meditations = Meditations()
    private val permissionChecker: PermissionChecker by lazy {
        PermissionChecker(
            itemView.context
        )
    }
    /**
     * One flag for the whole holder, not per item. Audio success sets it to true and failure sets
     * it to false, and resetDownloadState uses it to decide whether to hide the download icon as
     * well as the bars.
     */
    private var downloaded: Boolean = false
    /**
     * Assigned in bind, and handleClick and startDownload both call it, so bind must run before
     * any tap.
     */
    lateinit var callback: MeditationListener
    val fileManager: MediaDownloader by lazy { MediaDownloader(itemView.context) }
    private val networkInfo: SubscriptionPrefs by lazy { SubscriptionPrefs(itemView.context) }
    /**
     * Handler() takes the Looper of the thread that creates the holder, and the progress ticks
     * posted here run on that thread, where they change views.
     */
    val handler = Handler()
    /**
     * Holds the newest ProgressUpdater. Each progress event replaces it, and the audio success or
     * failure listener removes it from the handler.
     */
    var progressRunnable: Runnable? = null

    private fun setProgressBarsVisibility(visibility: Int) {
        itemView.findViewById<ProgressBar>(R.id.pro1).visibility = visibility
        itemView.findViewById<ProgressBar>(R.id.pro2).visibility = visibility
        itemView.findViewById<ProgressBar>(R.id.pro3).visibility = visibility
        itemView.findViewById<ProgressBar>(R.id.pro4).visibility = visibility
    }

    /**
     * Sets every segment's max to 100. A freshly bound row shows pro1 at 40 and the other three
     * empty, and visibility is left unchanged.
     */
    private fun initProgressBars() {
        itemView.findViewById<ProgressBar>(R.id.pro1).max = 100
        itemView.findViewById<ProgressBar>(R.id.pro2).max = 100
        itemView.findViewById<ProgressBar>(R.id.pro3).max = 100
        itemView.findViewById<ProgressBar>(R.id.pro4).max = 100
        itemView.findViewById<ProgressBar>(R.id.pro1).progress = 40
        itemView.findViewById<ProgressBar>(R.id.pro2).progress = 0
        itemView.findViewById<ProgressBar>(R.id.pro3).progress = 0
        itemView.findViewById<ProgressBar>(R.id.pro4).progress = 0
    }

    /**
     * Example: a paid item whose subscription is not paused, with the user subscribed, online and
     * holding storage permission, reaches startDownload. A paid item for a user who is not
     * subscribed goes straight to onMeditationProgress, with no network check.
     */
    private fun handleClick() {
        if(meditation.isPaid()) {
            if (networkInfo.isSubsPaused) {
                // The cast assumes the row's context is an Activity.
                if(!NetworkUtils.isConnected(itemView.context as Activity)){
                    Toast.makeText(itemView.context,"Check Internet Connection",Toast.LENGTH_LONG).show()
                }else{
                    when {
                        // Without permission, the tap ends after the request, and nothing here
                        // resumes it once permission is granted, so the user taps again.
                        permissionChecker.ensureStoragePermission() -> {
                            callback.onMeditationProgress(meditation, adapterPosition)
                        }
                        else -> {
                            permissionChecker.requestStoragePermission()
                        }
                    }
                }
            } else {
                if (networkInfo.isSubscribed) {
                    if(!NetworkUtils.isConnected(itemView.context as Activity)){
                        Toast.makeText(itemView.context,"Check Internet Connection",Toast.LENGTH_LONG).show()
                    }else{
                        when {
                            permissionChecker.ensureStoragePermission() -> {
                                startDownload()
                            }
                            else -> {
                                permissionChecker.requestStoragePermission()
                            }
                        }
                    }
                } else {
                    callback.onMeditationProgress(meditation, adapterPosition)
                }
            }
        }else{
            if(!NetworkUtils.isConnected(itemView.context as Activity)){
                Toast.makeText(itemView.context,"Check Internet Connection",Toast.LENGTH_LONG).show()
            }else{
                when {
                    permissionChecker.ensureStoragePermission() -> {
                        startDownload()
                    }
                    else -> {
                        permissionChecker.requestStoragePermission()
                    }
                }
            }
        }
    }

    /**
     * After a success, this clears downloadInProgress and hides both the bars and the icon.
     * Otherwise it only hides the bars.
     */
    private fun resetDownloadState() {
        if (downloaded) {
            meditation.downloadInProgress = false
            setProgressBarsVisibility(View.GONE)
            itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility = View.GONE
        } else if (!downloaded) {
            setProgressBarsVisibility(View.GONE)
        }
    }

    private fun startDownload() {
        // The listeners below keep to the item being downloaded, even if the holder is rebound.
        val meditation = this.meditation
        // These are Ints passed by value to DownloadListener, which keeps its own copies, so these
        // locals stay 0.
        var progress1 = 0
        var progress2 = 0
        var progress3 = 0
        var progress4 = 0

        setProgressBarsVisibility(View.VISIBLE)
        itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility = View.GONE
        meditation.downloadInProgress = true

        // When isCached reports the files as present, it has already reset the bars and no Storage
        // request is made.
        if (!isCached(meditation)) {
            callback.onDownloadStateChanged(meditation,"downloading",adapterPosition)
            val storage: FirebaseStorage = FirebaseStorage.getInstance()
            val audioRef = storage.getReferenceFromUrl(meditation.soundUrlOgg)
            // Falls back to the hdpi wallpaper URL when the per-DPI URL is empty.
            val imageRef = storage.getReferenceFromUrl(meditation.imagePerDPI(itemView.context).ifEmpty { meditation.wallpaperUrlhdpi })

            val audioFile: File = resolveFile("audio", meditation.meditationId, "ogg")
            val imageFile = resolveFile("image", meditation.meditationId, "jpg")

            // Only the audio task drives the progress animation, the downloaded flag and the list
            // refresh. The image task only records its path.
            audioRef.getFile(audioFile).apply {
                addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                    override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot) {
                        downloaded = true
                        progressRunnable?.let { handler.removeCallbacks(it) }
                        val audioFile: File =
                            resolveFile("audio", meditation.meditationId,"ogg")
                        meditation.localPathMeditation = audioFile.toString()
                        // Each of the two tasks inserts the item with the paths it holds at that
                        // moment, so the write from the task that finishes second carries both
                        // paths.
                        RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation)
                        (itemView.context as MeditationCourseActivity?)?.playlistAdapter?.notifyDataSetChanged()
                        resetDownloadState()
                    }
                })
                addOnProgressListener(DownloadListener(progress1,progress2,progress3,progress4))
                addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        downloaded = false
                        progressRunnable?.let { handler.removeCallbacks(it) }
                        // The item is no longer downloading and its row shows the icon again, so a
                        // tap retries.
                        meditation.downloadInProgress = false
                        callback.onDownloadStateChanged(meditation, "downloaded", adapterPosition)
                        setProgressBarsVisibility(View.GONE)
                        Toast.makeText(itemView.context, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show()
                        Log.i("checkFail", e.localizedMessage.toString())
                    }
                })
            }

            // This task has no progress or failure listener, so the wallpaper path is set only
            // when the image arrives.
            imageRef.getFile(imageFile).addOnSuccessListener(object : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
                override fun onSuccess(snapshot: FileDownloadTask.TaskSnapshot) {
                    val imageFile: File =
                        resolveFile("image", meditation.meditationId,"jpg")
                    meditation.localPathMeditationWallpaper = imageFile.toString()
                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation)
                }
            })

        }
    }


    /**
     * setOnClickListener replaces any earlier listener, so calling this on every bind does not
     * stack handlers.
     */
    private fun setClickListeners() {
        itemView.findViewById<RelativeLayout>(R.id.meditationItem).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The number color is not updated here, because updateSelectionColor runs only
                // from bind.
                meditation.isSelected = true
                callback.onMeditationSelected(meditation)
            }
        })
        itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                handleClick()
            }
        })
    }

    private fun updateSelectionColor() {
        if (meditation.isSelected) {
            itemView.findViewById<TextView>(R.id.txvMeditationNumber).setTextColor(Color.BLACK)
        } else {
            itemView.findViewById<TextView>(R.id.txvMeditationNumber).setTextColor(Color.WHITE)
        }
    }

    /**
     * Both downloads and both success listeners call this with the same arguments: "audio" or
     * "image", the meditationId as the folder name, and "ogg" or "jpg".
     */
    private fun resolveFile(fileType: String, folderName: String, fileExtension: String): File {
        return fileManager.getDownloadFile(fileType,folderName,fileExtension)
    }

    /**
     * Returns whatever updateLocalPaths reports for this item with two null arguments. On true it
     * also calls resetDownloadState.
     */
    private fun isCached(meditation: Meditations): Boolean{
        return if(fileManager.updateLocalPaths(null,null,meditation)) {
            resetDownloadState()
            true
        } else false
    }

    /**
     * The four counters are properties of this listener. Every ProgressUpdater it creates reads
     * and increments them, so the animation carries on across progress events instead of starting
     * over with each snapshot.
     */
    private inner class DownloadListener(
        private var progress1: Int,
        private var progress2: Int,
        private var progress3: Int,
        private var progress4: Int
    ) :
        OnProgressListener<FileDownloadTask.TaskSnapshot> {
        override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
            // Each progress event replaces progressRunnable, and the pending tick of the previous
            // one is dropped. Since run() re-posts progressRunnable, one chain of ticks goes on with
            // the newest snapshot until the download succeeds or fails.
            progressRunnable?.let { handler.removeCallbacks(it) }
            progressRunnable = ProgressUpdater(taskSnapshot)
            handler.postDelayed(progressRunnable!!, 100)
        }

        // Fills the four progress segments step by step and re-posts itself every 100 ms.
        private inner class ProgressUpdater(private val snapshot: FileDownloadTask.TaskSnapshot) :
            Runnable {
            override fun run() {
                setProgressBarsVisibility(View.VISIBLE)

                // Nothing is drawn until the first bytes arrive, but the updater still re-posts
                // itself at the end of run(), so the checks repeat every 100 ms until the download's
                // success or failure removes it.
                if (snapshot.bytesTransferred.toInt() > 0) {
                    // Every segment is zeroed before being set again, so what shows depends only
                    // on the counters and the current phase.
                    itemView.findViewById<ProgressBar>(R.id.pro1).max = 100
                    itemView.findViewById<ProgressBar>(R.id.pro2).max = 100
                    itemView.findViewById<ProgressBar>(R.id.pro3).max = 100
                    itemView.findViewById<ProgressBar>(R.id.pro4).max = 100

                    itemView.findViewById<ProgressBar>(R.id.pro1).progress = 0
                    itemView.findViewById<ProgressBar>(R.id.pro2).progress = 0
                    itemView.findViewById<ProgressBar>(R.id.pro3).progress = 0
                    itemView.findViewById<ProgressBar>(R.id.pro4).progress = 0

                    // The halving uses integer division. For a total of 1,000,001 bytes the half
                    // is 500,000, so 499,999 bytes transferred stays in the first phase and
                    // 500,000 moves to the second.
                    if (snapshot.bytesTransferred.toInt() < snapshot.totalByteCount.toInt() / 2) {
                        // pro1 reaches 100 after 20 ticks of 5 (about 2 s). Only then does pro2
                        // start, in steps of 30; the counter keeps climbing past 100, so pro2 goes on
                        // filling on later ticks.
                        progress1 += 5
                        itemView.findViewById<ProgressBar>(R.id.pro1).progress = progress1
                        if (progress1 >= 100) {
                            progress2 += 30
                            itemView.findViewById<ProgressBar>(R.id.pro1).progress = 100
                            itemView.findViewById<ProgressBar>(R.id.pro2).progress = progress2
                        }
                    } else if (snapshot.bytesTransferred.toInt() >= snapshot.totalByteCount.toInt() / 2) {
                        progress3 += 10
                        itemView.findViewById<ProgressBar>(R.id.pro1).progress = 100
                        itemView.findViewById<ProgressBar>(R.id.pro2).progress = 100
                        itemView.findViewById<ProgressBar>(R.id.pro3).progress = progress3
                        if (progress3 >= 100) {
                            progress4 += 5
                            itemView.findViewById<ProgressBar>(R.id.pro3).progress = 100
                            itemView.findViewById<ProgressBar>(R.id.pro4).progress = progress4
                        }
                    } else if (snapshot.bytesTransferred.toInt() == snapshot.totalByteCount.toInt()) {
                        itemView.findViewById<ProgressBar>(R.id.pro1).progress = 100
                        handler.removeCallbacks(progressRunnable!!)
                        itemView.findViewById<ProgressBar>(R.id.pro2).progress = 100
                        itemView.findViewById<ProgressBar>(R.id.pro3).progress = 100
                        itemView.findViewById<ProgressBar>(R.id.pro4).progress = 100
                    }
                }
                // Re-posts whatever progressRunnable holds now, which is the newest updater, not
                // necessarily this one.
                handler.postDelayed(progressRunnable!!, 100)
            }

        }

    }

    /**
     * Order matters: meditation and callback must be set before the click listeners can use them,
     * and updateSelectionColor reads the new item's isSelected.
     */
    fun bind(
        meditationItem: Meditations,
        listener: MeditationListener
    ) {
        this.meditation = meditationItem
        this.callback = listener
        // The imgPro badge is shown only for paid items.
        if(meditation.isPaid()){
            itemView.findViewById<ImageView>(R.id.imgPro).visibility = View.VISIBLE
        }else{
            itemView.findViewById<ImageView>(R.id.imgPro).visibility = View.GONE
        }
        initProgressBars()
        setClickListeners()
        updateSelectionColor()
    }

}
