/*
 * Adapter for a RecyclerView list of sound items stored as Wallpapers records. It sets each row's
 * download, buffering, playing, lock and volume controls from the item's flags, and routes taps
 * either to a detail screen or to a fragment callback. Outside code reports changes through the
 * update methods. Those methods change the flags on items in soundItems, sometimes save a copy
 * through Room, then call notifyItemChanged so onBindViewHolder redraws the row. The item list and
 * one ExoPlayerHelper are shared by every row, and replaceSoundItems must fill the list before any
 * position-based call can find an item.
 */
package com.selmevel.rainonleaves.ui.sounds.soundCategories.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.github.ybq.android.spinkit.SpinKitView
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.isDownloaded
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.service.ExoPlayerHelper
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.detailActivity.SoundDetailActivity
import com.selmevel.rainonleaves.ui.wallpaper.WallpaperCallbacks
import com.relaxsoul.oceansounds.R

/**
 * Every row receives backPressCountCallback, imageUrl and categoryFragmentCallback in bind, and
 * categoryFragmentCallback also handles taps on locked paid items.
 */
class SoundCategoryAdapter(private val backPressCountCallback:TitleCallbacks, private val imageUrl: String, val categoryFragmentCallback: WallpaperCallbacks) : RecyclerView.Adapter<SoundViewHolder>() {

    /**
     * The update methods change this list in place, so a position stays tied to the same item
     * until replaceSoundItems swaps the contents.
     */
    private var soundItems = ArrayList<Wallpapers>()
    /**
     * One player serves every row, so starting a sound through handleExoAction first stops the one
     * already playing.
     */
    val exoPlayerHelper = ExoPlayerHelper()

    fun releasePlayer() {
        exoPlayerHelper.stopExoPlayer()
    }

    override fun getItemId(position: Int): Long {
        // copy() takes isPlaying, isBuffering and seekbarProgress, so they are constructor
        // properties and feed the data-class hashCode, which means changing any of them gives the
        // same sound a different id.
        return soundItems[position].hashCode().toLong()
    }

    override fun getItemCount(): Int = soundItems.size

    /**
     * The new items are copied into the existing list rather than keeping the caller's list, and
     * the whole list is redrawn.
     */
    fun replaceSoundItems(data: ArrayList<Wallpapers>) {
        soundItems.clear()
        soundItems.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_category_adapter, parent, false)
        return SoundViewHolder(view)
    }

    /**
     * Views are recycled, so each branch sets visibility explicitly to stop a previous item's
     * icons showing through. The order matters: progress state first, then the lock icon, then the
     * seekbar, and the LOCAL override last so it wins.
     */
    override fun onBindViewHolder(holder: SoundViewHolder, position: Int) {
        val wallpaper = soundItems[position]
        val context = holder.itemView.context
        val prefs = SubscriptionPrefs(context)
        holder.bind(wallpaper, backPressCountCallback, imageUrl, categoryFragmentCallback)
        // The listener is replaced on every bind and captures position at bind time, so it reads
        // the index the row had when it was last bound.
        holder.itemView.findViewById<View>(R.id.view_templateMusicCategories_clickableView).setOnClickListener {
            (holder.itemView.context as? DashboardActivity)?.setBackPressCount(0)
            // Only sounds already on disk open the detail screen, with request code 1 so the host
            // activity gets a result back.
            if (wallpaper.isDownloaded()) {
                val intent = Intent(holder.itemView.context, SoundDetailActivity::class.java)
                intent.putExtra("playedSoundDetail", soundItems[position])
                intent.putExtra("wallpaperPosition", position)
                intent.putExtra("soundItemIsPlaying", wallpaper.isPlaying)
                (holder.itemView.context as AppCompatActivity).startActivityForResult(intent, 1)
            }
            // A paid sound that is not downloaded, with no subscription, goes to the fragment
            // callback. A free sound that is not downloaded does nothing when tapped.
            if (wallpaper.isPaid() && !wallpaper.isDownloaded() && !prefs.isSubscribed) {
                categoryFragmentCallback.onWallpaperSelected(wallpaper, position)
            }
        }

        when {
            // While a download runs, only the progress ring shows and every action icon is hidden.
            wallpaper.downloadInProgress -> {
                holder.itemView.findViewById<CircularProgressIndicator>(R.id.progressDownloadingSound).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.GONE
                holder.itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.GONE
                holder.itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
            }

            // This always holds when the first branch fails, so it works as an else.
            !wallpaper.downloadInProgress -> {
                holder.itemView.findViewById<CircularProgressIndicator>(R.id.progressDownloadingSound).visibility = View.GONE

                when {
                    // Buffering is checked before playing, so an item with both flags set shows
                    // the spinner. The download icon stays visible only when the file is not on
                    // disk yet.
                    wallpaper.isBuffering -> {
                        if (wallpaper.isDownloaded()) holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
                        else holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.VISIBLE
                        holder.itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.GONE
                        holder.itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.GONE
                        holder.itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.VISIBLE
                    }

                    wallpaper.isPlaying -> {
                        holder.itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
                        holder.itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.GONE
                        holder.itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility  = View.VISIBLE
                        if (wallpaper.isDownloaded()) holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
                        else holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.VISIBLE
                        // A playing row always hides its seekbar.
                        holder.itemView.findViewById<SeekBar>(R.id.soundSeekbar).visibility = View.GONE

                    }

                    else -> {
                        // An idle sound that is not downloaded shows play and download, with no
                        // volume or delete controls.
                        if (!wallpaper.isDownloaded()) {
                            holder.itemView.findViewById<ImageView>(R.id.imgPauseSound).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.imgPlaySound).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.GONE
                            holder.itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
                        } else {
                            holder.itemView.findViewById<SpinKitView>(R.id.imgBufferSound).visibility = View.GONE
                            // An idle downloaded sound collapses its seekbar and offers volume and
                            // delete instead of download.
                            holder.hideSeekBar(holder.itemView.findViewById(R.id.soundSeekbar))
                            holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
                            holder.itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.VISIBLE
                            holder.itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        // Lock icon rules for paid sounds: downloaded means hidden, a paused subscription means
        // locked, an active subscription means the unlocked icon, and anything else means locked.
        // Paused is tested first, so if both flags are true the icon shows locked.
        if (wallpaper.isPaid()) {
            if (wallpaper.isDownloaded()) {
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.GONE
            }
            else if (!wallpaper.isDownloaded() && prefs.isSubsPaused) {
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.img_locked))
            }
            else if (!wallpaper.isDownloaded() && prefs.isSubscribed) {
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.ic_sound_unlocked))
            }
            else {
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.img_locked))
                holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.VISIBLE
            }
        } else holder.itemView.findViewById<ImageView>(R.id.imgLockedSound).visibility = View.GONE

        var seekBar = holder.itemView.findViewById<SeekBar>(R.id.soundSeekbar)
        // This reads the visibility left by the branches above, or by the recycled view when no
        // branch touched it, and runs showSeekBar again when it is visible.
        if (seekBar.visibility == View.VISIBLE){
            holder.showSeekBar(holder.itemView.findViewById(R.id.soundSeekbar))
        }
        // LOCAL items always end with volume visible and no delete or download icons, whatever the
        // branches above set.
        if (wallpaper.type == ContentType.LOCAL.name){
            holder.itemView.findViewById<ImageView>(R.id.imgDeleteSound).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.imgSoundVolume).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.imgDownloadSound).visibility = View.GONE
        }
    }

    // Update status
    fun updatePlaybackState(wallpaperId: String, action: String) {
        // Every item passes through one branch, so every row is redrawn and every other item is
        // saved as stopped. For example, with items A, B, C and play on B: A and C are saved as
        // not playing, and B as playing. Buffer on B sets B buffering without saving it. An
        // unknown action resets even the target. indexOf uses data-class equality, so duplicate
        // items resolve to the first position.
        for (wallpaper in soundItems) {
            val position = soundItems.indexOf(wallpaper)
            // Any open seekbar on a downloaded item is collapsed whatever the action is.
            if (wallpaper.isSeekbarShown && wallpaper.isDownloaded()) {
                wallpaper.isSeekbarShown = false
                notifyItemChanged(position)
            }
            if (wallpaper.wallpapersId == wallpaperId && action == "buffer") {
                wallpaper.isBuffering = true
                notifyItemChanged(position)
            }
            else if ((wallpaper.wallpapersId == wallpaperId && action == "stop") ||
                (wallpaper.wallpapersId == wallpaperId && action == "pause")) {
                wallpaper.isBuffering = false
                wallpaper.isPlaying = false
                // The saved copy has both flags cleared, matching the in-memory item just changed.
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper.copy(isPlaying = false, isBuffering = false))
                notifyItemChanged(position)
            }
            else if (wallpaper.wallpapersId == wallpaperId && action == "play") {
                wallpaper.isBuffering = false
                // The saved copy marks the item playing before the in-memory flag is set, and both
                // end up the same.
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper.copy(isPlaying = true, isBuffering = false))
                wallpaper.isPlaying = true
                notifyItemChanged(position)
            }
            else {
                wallpaper.isPlaying = false
                wallpaper.isBuffering = false
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper.copy(isPlaying = false, isBuffering = false))
                notifyItemChanged(position)
            }

        }
    }

    /**
     * Only the first other downloaded item with an open seekbar is collapsed per call, and
     * hideOthers false makes the call do nothing.
     */
    fun hideSeekbarsExcept(wallpaperId: String, hideOthers: Boolean) {
        for (itemPosition in soundItems.indices) {
            if (soundItems[itemPosition].wallpapersId != wallpaperId && hideOthers) {
                if (soundItems[itemPosition].isSeekbarShown && soundItems[itemPosition].isDownloaded()) {
                    soundItems[itemPosition].isSeekbarShown = false
                    notifyItemChanged(itemPosition)
                    return // only hide one at a time
                }
            }
        }
    }


    /**
     * The list slot gets a new copy with the new progress. Anyone holding the old object keeps the
     * old value. The loop does not stop, so every matching id is updated, saved and redrawn.
     */
    fun setSoundVolume(wallpaperId: String, progress: Int) {
        for (i in soundItems.indices) {
            if (soundItems[i].wallpapersId == wallpaperId) {
                soundItems[i] = soundItems[i].copy(seekbarProgress = progress)
                RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(soundItems[i])
                notifyItemChanged(i)
            }
        }
    }

    /**
     * playExo stops any current sound, then prepares and plays the first matching item. stopExo
     * asks the player to stop that id only if it is playing. No match means nothing happens.
     */
    fun handleExoAction(wallpaperId: String, action: String, context: Context) {
        for (i in soundItems.indices) {
            if (soundItems[i].wallpapersId == wallpaperId && action == "playExo") {
                exoPlayerHelper.stopExoPlayer()
                exoPlayerHelper.prepare(context , soundItems[i], null)
                exoPlayerHelper.play()
                break
            } else if (soundItems[i].wallpapersId == wallpaperId && action == "stopExo") {
                exoPlayerHelper.stopIfPlaying(wallpaperId)
            }

        }

    }

    // Update status
    fun updateDownloadState(position: Int, wallpapersId: String, state: String) {
        // -1 means no known position. The loop only acts when some index equals position, so a
        // position of 5 with 3 items leaves everything unchanged.
        if (position != -1) {
            for(i in soundItems.indices) {
                if (i == position) {
                    // The id must still match at that index, and states other than downloading and
                    // downloaded are ignored.
                    if (wallpapersId == soundItems[position].wallpapersId && state == "downloading") {
                        soundItems[position].downloadInProgress = true
                        notifyItemChanged(position)
                    }
                    else if (wallpapersId == soundItems[position].wallpapersId && state == "downloaded") {
                        soundItems[position].downloadInProgress = false
                        notifyItemChanged(position)
                    }

                    break
                }
            }
        }
    }

    fun notifyItemIfChanged(sound: Wallpapers, position: Int) {
        // The row is redrawn only if the item at that position still has the same id, so a
        // position left over from an older list is skipped when the ids differ.
        if (position != -1 && soundItems[position].wallpapersId == sound.wallpapersId) notifyItemChanged(position)
    }

}
