/*
 * Shows a list of music entries in a RecyclerView and keeps each row's icon, buttons, spinner,
 * download progress and seekbar in step with flags stored on the entries themselves. Callers
 * change an entry through methods such as updatePlaybackState, updateDownloadState or
 * updateSeekbarProgress. These set flags on the list item, some also write the item through the
 * Room music DAO, and then they notify the adapter so that onBindViewHolder redraws the row from
 * those flags. A single ExoPlayerHelper held by the adapter plays a chosen item, and addMusic and
 * releasePlayer stop it. Rows are found by categoryId, by list position, or by equals through
 * indexOf.
 */
package com.selmevel.rainonleaves.ui.musics.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator

import com.github.ybq.android.spinkit.SpinKitView
import com.selmevel.rainonleaves.R.id
import com.selmevel.rainonleaves.callback.MusicCallbacks
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.isDownloaded
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.service.ExoPlayerHelper
import com.relaxsoul.oceansounds.R

import java.util.ArrayList

/**
 * The two callbacks are handed unchanged to every holder's bind call, so all rows report to the
 * same listeners.
 */
class MusicAdapter(
    private val musicViewPagerCallback: TitleCallbacks,
    private val musicFragmentCallbacks: MusicCallbacks
) : RecyclerView.Adapter<MusicViewHolder>(),LifecycleObserver {

    /**
     * Every index passed to a notify call refers to this list, so changes must go through the
     * methods below or the shown rows fall out of step with it.
     */
    private var musicList = ArrayList<com.selmevel.rainonleaves.database.EntityModels.Musics>()
    /**
     * One player serves the whole list, and handlePlayerAction, addMusic and releasePlayer all
     * drive this same instance.
     */
    val exoPlayerHelper = ExoPlayerHelper()

    /**
     * The ArrayList constructor copies the references, so later adds or removes on the caller's
     * list do not reach the adapter, but the Musics objects themselves are shared with the caller.
     */
    fun setMusicList(musicItems: ArrayList<com.selmevel.rainonleaves.database.EntityModels.Musics>) {
        musicList = ArrayList(musicItems)
        notifyDataSetChanged()
    }

    fun releasePlayer() {
        exoPlayerHelper.stopExoPlayer()
    }

    /**
     * Only redraws the row. The item is found with equals, so if no stored entry is equal to the
     * one passed, nothing happens.
     */
    fun updateMusic(musicItem: com.selmevel.rainonleaves.database.EntityModels.Musics) {
        val index = musicList.indexOf(musicItem)
        if (index != -1) {
            notifyItemChanged(index)
        } else return
    }

    /**
     * Clears the playing, local path and rewarded fields on the stored object before dropping it,
     * and unlike resetMusic writes nothing to the database. Example: removing index 1 of 3 items
     * leaves 2 and then refreshes position 1.
     */
    fun removeMusic(musicItem: com.selmevel.rainonleaves.database.EntityModels.Musics) {
        val index = musicList.indexOf(musicItem)
        if (index != -1) {
            musicList[index].isPlaying = false
            musicList[index].localPathSound = ""
            musicList[index].isRewarded = false
            musicList.remove(musicItem)
            notifyItemRemoved(index)   // the deleted item goes away
            // Also refresh the last item
            if (musicList.isNotEmpty()) {
                notifyItemChanged(musicList.size - 1)
            }
        } else return
    }

    override fun getItemCount(): Int {
        return musicList.size
    }

    /**
     * The id follows the entry's hashCode, so it changes whenever the fields that hash covers
     * change, and equal entries give the same id.
     */
    override fun getItemId(position: Int): Long {
        return musicList[position].hashCode().toLong()
    }

    /**
     * Clears the same three fields as removeMusic, but the item stays in the list and the cleared
     * state is written through the DAO on the calling thread before the row is redrawn.
     */
    fun resetMusic(musicItem: com.selmevel.rainonleaves.database.EntityModels.Musics) {
        val index = musicList.indexOf(musicItem)
        if (index != -1) {
            musicList[index].isPlaying = false
            musicList[index].localPathSound = ""
            musicList[index].isRewarded = false
            RoomDbHelper.getDatabase().musicDao.updateMusic(musicList[index])
            notifyItemChanged(index);
        } else return
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_firebase_music, parent, false)
        return MusicViewHolder(view)
    }

    /**
     * Holders are recycled, so any view that a branch below does not set keeps the visibility left
     * by that holder's previous binding.
     */
    override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
        val item = musicList[position]
        // Ensure that we get the context from the ViewHolder and pass it into SubscriptionPrefs
        val context = holder.itemView.context
        // Subscription state is read again on every bind, so a change to it appears the next time
        // each row is redrawn.
        val subscription = SubscriptionPrefs(context)

        val seekbar: SeekBar = holder.itemView.findViewById(id.frgMusic_musicSeekbar)

        // The position comes from the stored seekbarProgress, which updateSeekbarProgress keeps
        // current.
        seekbar.progress = item.seekbarProgress
        holder.bind(item, musicViewPagerCallback, musicFragmentCallbacks)

        // Pick the item icon from its paid, download and subscription state
        if (item.isPaid()) {
            // A paused subscription locks every paid item, even a downloaded one. Example: paid,
            // not paused, not downloaded and not subscribed gives the lock. The same item when
            // downloaded or subscribed gives the unlocked icon, and a free item always gets the
            // free icon.
            if (!subscription.isSubsPaused) {
                if (!item.isDownloaded() && !subscription.isSubscribed) {
                    // Paid item that is neither downloaded nor covered by a subscription
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgMusicIcon)
                        .setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.vector_lock_music))
                } else {
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgMusicIcon)
                        .setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.vector_unlocked_music))
                }
            } else {
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgMusicIcon)
                    .setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.vector_lock_music))
            }
        } else{
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgMusicIcon)
                .setImageDrawable(holder.itemView.context.resources.getDrawable(R.drawable.vector_free_music))
        }


        // While downloading, only the circular progress is shown. The seekbar is GONE so it takes
        // no space in the row.
        if (item.isDownloading) {
            holder.itemView.findViewById<SpinKitView>(id.imgBufferMusicAudio).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<CircularProgressIndicator>(id.frgMusic_downloadProgress).visibility =
                View.VISIBLE
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgDeleteMusic).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgPlayMusic).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<SeekBar>(id.frgMusic_musicSeekbar).visibility =
                View.GONE

        } else if (!item.isDownloading) {

            // Progress and delete are hidden first, and then the playback flags decide the rest.
            // Buffering is tested before playing, so an item with both flags set shows the
            // spinner.
            holder.itemView.findViewById<CircularProgressIndicator>(id.frgMusic_downloadProgress).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<ImageView>(id.frgMusic_imgDeleteMusic).visibility =
                View.INVISIBLE

            if (item.isBuffering) {
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility =
                    View.INVISIBLE
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPlayMusic).visibility =
                    View.INVISIBLE
                holder.itemView.findViewById<SpinKitView>(id.imgBufferMusicAudio).visibility =
                    View.VISIBLE

            } else if(item.isPlaying) {
                // A playing downloaded item shows delete and the seekbar and marks its title
                // TextView as selected.
                if(item.isDownloaded()) {
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDeleteMusic).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<SeekBar>(id.frgMusic_musicSeekbar).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<TextView>(id.frgMusic_txvMusicName).isSelected =
                        true
                }else{
                    // A playing item that is not downloaded offers the download button instead and
                    // hides the seekbar.
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility =
                        View.VISIBLE
                    holder.itemView.findViewById<SeekBar>(id.frgMusic_musicSeekbar).visibility =
                        View.GONE

                }
                holder.itemView.findViewById<SpinKitView>(id.imgBufferMusicAudio).visibility =
                    View.INVISIBLE
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPlayMusic).visibility =
                    View.INVISIBLE
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility =
                    View.VISIBLE
            } else {
                // An idle row starts from these defaults, which the two checks below then adjust.
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPlayMusic).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<SeekBar>(id.frgMusic_musicSeekbar).visibility =
                    View.GONE
                holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility =
                    View.INVISIBLE
                holder.itemView.findViewById<SpinKitView>(id.imgBufferMusicAudio).visibility =
                    View.INVISIBLE

                // Paid item not yet downloaded: show the download button
                if (item.isPaid() && !item.isDownloaded()) {
                    // Repeats most of the idle defaults, and also makes the download button
                    // visible and hides delete.
                    holder.itemView.findViewById<SeekBar>(id.frgMusic_musicSeekbar).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility = View.VISIBLE
                    holder.itemView.findViewById<SpinKitView>(id.imgBufferMusicAudio).visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDeleteMusic).visibility = View.INVISIBLE
                }

                // Downloaded item: show play and delete, hide download
                if (item.isDownloaded()) {
                    // A downloaded idle item shows play and delete, whether it is paid or free.
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgPlayMusic).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDeleteMusic).visibility = View.VISIBLE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility = View.INVISIBLE
                    holder.itemView.findViewById<ImageView>(id.frgMusic_imgPauseMusic).visibility = View.INVISIBLE
                } else {
                    // Reached only for an idle item that is not downloaded, paid or free.
                    val downloadProgress = holder.itemView.findViewById<CircularProgressIndicator>(id.frgMusic_downloadProgress)
                    // Show the progress only when the indicator is tagged with this item
                    if (downloadProgress.tag != item.categoryId) {
                        downloadProgress.visibility = View.INVISIBLE
                        holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility = View.VISIBLE
                    } else {
                        downloadProgress.visibility = View.VISIBLE
                        holder.itemView.findViewById<ImageView>(id.frgMusic_imgDownloadMusic).visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    /**
     * Every item is touched. The one matching musicId takes the given state, and every other item
     * is forced to not playing and not buffering and is saved, so at most that one row shows as
     * playing. A null or unknown state sends even the matching item to the last branch.
     */
    fun updatePlaybackState(state: String?, musicId: String) {
        for (index in 0 until musicList.size) {
            // "buffer" only sets the flag in memory. It writes nothing to the database and leaves
            // isPlaying unchanged.
            if (musicList[index].categoryId == musicId && state == "buffer") {
                musicList[index].isBuffering = true
                notifyItemChanged(index);
            } else if (musicList[index].categoryId == musicId && state == "play") {
                // Both the in-memory entry and the copy sent to the DAO carry the new flags.
                musicList[index].isPlaying = true
                musicList[index].isBuffering = false
                // Persist the state in Room
                RoomDbHelper.getDatabase().musicDao.updateMusic(
                    musicList[index].copy(isPlaying = true, isBuffering = false)
                )
                notifyItemChanged(index);
            } else if (musicList[index].categoryId == musicId && state == "stop" || musicList[index].categoryId == musicId && state == "pause") {
                // "stop" and "pause" are handled the same way.
                musicList[index].isPlaying = false
                musicList[index].isBuffering = false
                // Persist the state in Room
                RoomDbHelper.getDatabase().musicDao.updateMusic(
                    musicList[index].copy(isPlaying = false, isBuffering = false)
                )
                notifyItemChanged(index);
            }else{
                // Reached for each non-matching item and for a matching item with any other state.
                // Example: state "play" for "a" in the list a, b marks a as playing and saves b as
                // stopped.
                musicList[index].isPlaying = false
                musicList[index].isBuffering = false
                // Persist the state in Room
                RoomDbHelper.getDatabase().musicDao.updateMusic(
                    musicList[index].copy(isPlaying = false, isBuffering = false)
                )
                notifyItemChanged(index)
            }
        }
    }

    fun addMusic(musicItem: Musics) {
        // The player is stopped before the item is appended. The flag is cleared before
        // notifyItemInserted, so the first bind shows it as not downloading.
        exoPlayerHelper.stopExoPlayer()
        musicList.add(musicItem)
        musicItem.isDownloading = false
        notifyItemInserted(musicList.size - 1)
    }


    // Updates the seekbar progress of the matching items and stores it in Room
    fun updateSeekbarProgress(categoryId: String?, seekbarProgress: Int) {
        // All matching items are updated, each with its own DAO write. A null categoryId matches
        // only items whose categoryId is also null.
        for (index in 0 until musicList.size) {
            if (musicList[index].categoryId == categoryId) {
                musicList[index].seekbarProgress = seekbarProgress
                RoomDbHelper.getDatabase().musicDao
                    .updateMusic(musicList[index])
                notifyItemChanged(index)
            }
        }
    }

    fun handlePlayerAction(context: Context, musicId: String, action: String) {
        for (index in musicList.indices) {
            // "playExo" stops any current playback, then prepares the matching item and plays it.
            if (musicList[index].categoryId == musicId && action == "playExo") {
                exoPlayerHelper.stopExoPlayer()
                exoPlayerHelper.prepare(context, null, musicList[index])
                exoPlayerHelper.play()
            }
            if (musicList[index].categoryId == musicId && action == "stopExo") {
                if (musicList[index].isPaid()) {
                    exoPlayerHelper.stopIfPlaying(musicId)
                }
            }
            if (musicList[index].categoryId == musicId && action == "stopExo") {
                exoPlayerHelper.stopIfPlaying(musicId)
            }
        }
    }

    /**
     * Only the entry at position is checked, and only if its categoryId equals musicId. A position
     * at or past the list size matches no i, so nothing changes. Example: position 2 holding "x",
     * with musicId "x" and state "downloaded", sets isDownloading false and isRewarded true. Any
     * other state leaves the item unchanged.
     */
    fun updateDownloadState(musicId: String, state: String, position: Int) {
        val index = position
        if (index != -1) {
            for (i in 0 until musicList.size) {
                if (i == index) {
                    // Both the position and the category match, so the item can be updated
                    if (musicList[index].categoryId == musicId && state == "downloading") {
                        musicList[index].isDownloading = true
                        notifyItemChanged(index)
                        break
                    } else if (musicList[index].categoryId == musicId && state == "downloaded") {
                        musicList[index].isDownloading = false
                        musicList[index].isRewarded = true
                        notifyItemChanged(index)
                    }
                    break
                }
            }
        }
    }

    /**
     * The position must be -1 or a valid index into musicList, otherwise the lookup throws. The
     * flag is cleared on the object passed in, and then the row at position is redrawn.
     */
    fun markNotDownloading(musics: Musics, position: Int) {
        if (position != -1 && musicList[position].categoryId == musics.categoryId) {
            musics.isDownloading = false
            notifyItemChanged(position)
        }
    }
}
