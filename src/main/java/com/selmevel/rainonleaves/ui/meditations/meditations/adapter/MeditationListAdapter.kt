/*
 * Shows a numbered list of meditations in a RecyclerView, each row with a pro badge, a selected
 * background and a download icon or progress bars. The list arrives through replaceItems.
 * Selection, playback and download events change flags on the held items and ask for a redraw.
 * onBindViewHolder then works out every row's visuals again from those flags and from the
 * subscription preferences it reads on each bind. Playback updates also write each row to the Room
 * database and call back the listener for the matching row.
 */
package com.selmevel.rainonleaves.ui.meditations.meditations.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.isDownload
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.ui.meditations.meditations.listener.MeditationListener

class MeditationListAdapter(private val listener: MeditationListener) :
    RecyclerView.Adapter<MeditationViewHolder>() {

    /**
     * Assigned on every bind, so it is only ready after the first onBindViewHolder call; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var subsPref: SubscriptionPrefs

    /**
     * The adapter's own list; replaceItems copies the references into it, so the items are shared
     * with the caller and flag changes made here show up in the caller's objects.
     */
    private val meditationList: ArrayList<Meditations> = ArrayList()

    /**
     * The id comes from the item's hashCode. Meditations supports copy(), so it is a data class,
     * and equal items give the same id.
     */
    override fun getItemId(position: Int): Long {
        return meditationList[position].hashCode().toLong()
    }

    /**
     * The four progress bars always share one visibility, so a row shows all of them or none.
     */
    private fun setProgressVisibility(holder: MeditationViewHolder, visibility: Int) {
        holder.itemView.findViewById<ProgressBar>(R.id.pro1).visibility = visibility
        holder.itemView.findViewById<ProgressBar>(R.id.pro2).visibility = visibility
        holder.itemView.findViewById<ProgressBar>(R.id.pro3).visibility = visibility
        holder.itemView.findViewById<ProgressBar>(R.id.pro4).visibility = visibility
    }

    /**
     * Replaces the whole list and redraws every row; an empty itemList leaves an empty list.
     */
    fun replaceItems(itemList: ArrayList<Meditations>) {
        this.meditationList.clear()
        this.meditationList.addAll(itemList)
        notifyDataSetChanged()
    }




    override fun getItemCount(): Int {
        return meditationList.size
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeditationViewHolder {
        return MeditationViewHolder(
            LayoutInflater.from(parent.context).inflate(
                com.relaxsoul.oceansounds.R.layout.template_meditation_adapter,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: MeditationViewHolder, position: Int) {
        // A fresh SubscriptionPrefs is made on each bind, so a subscription change shows on a row
        // the next time that row is bound.
        subsPref = SubscriptionPrefs(holder.itemView.context)

        val meditations = meditationList[position]

        // Rows are numbered from one: position 0 shows "1".
        holder.itemView.findViewById<TextView>(R.id.txvMeditationNumber).text =
            (position + 1).toString()
        holder.bind(meditations, listener)


        // The pro badge shows only for a paid item that is not downloaded while the subscription
        // is neither paused nor active. For example, a paid, undownloaded item with an active
        // subscription gets INVISIBLE, which hides the badge but keeps its space.
        val proVisibility = if (meditations.isPaid() && !meditations.isDownload() && !subsPref.isSubsPaused && !subsPref.isSubscribed) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        holder.itemView.findViewById<ImageView>(R.id.imgPro).visibility = proVisibility

        // The selected state sets the background and hides the download icon. The download block
        // below sets that icon's visibility again, so the block below decides what the icon
        // finally shows.
        if (meditations.isSelected) {
            holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                View.GONE
            holder.itemView.findViewById<RelativeLayout>(R.id.layoutMeditationItem)
                .background = ContextCompat.getDrawable(holder.itemView.context, com.relaxsoul.oceansounds.R.drawable.round_bg_white_rectangle)

        } else {
            holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                View.VISIBLE
            holder.itemView.findViewById<RelativeLayout>(R.id.layoutMeditationItem)
                .background = ContextCompat.getDrawable(
                holder.itemView.context,
                com.relaxsoul.oceansounds.R.drawable.white_round_transparent_rectangle
            )
        }


        // Three cases: downloaded items show neither the icon nor the progress bars; an item whose
        // download is running shows the progress bars only; otherwise the icon shows unless the
        // row is selected.
        if (meditations.isDownload() != true) {
            if (meditations.downloadInProgress == true) {
                setProgressVisibility(holder, View.VISIBLE)
                holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                    View.GONE
            } else {
                setProgressVisibility(holder, View.GONE)
                if (meditations.isSelected) {
                    holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                        View.GONE
                } else {
                    holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                        View.VISIBLE
                }

            }
        } else if (meditations.isDownload() == true) {
            setProgressVisibility(holder, View.GONE)
            holder.itemView.findViewById<ImageView>(R.id.imgDownloadMeditation).visibility =
                View.GONE
        }

    }

    fun selectMeditation(meditationId: String, selected: Boolean) {
        meditationList.forEach {
            // Only rows whose id equals meditationId end up selected, and only when selected is
            // true; every other row is cleared. Duplicate ids are all selected.
            it.isSelected = selected && it.meditationId == meditationId
            notifyDataSetChanged()
        }
    }

    /**
     * Every row is handled. The matching row becomes playing only when state is "play"; any other
     * state, null included, clears it, as it does for every non-matching row. For example, with
     * rows A and B, id B and "play", A is stored as not playing, B as playing, and the listener
     * gets B.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updatePlaybackState(
        state: String?,
        meditationId: String,
    ) {


        for (i in 0..<meditationList.size) {
            if (meditationList[i].meditationId == meditationId && state == "play") {
                meditationList[i].isPlaying = true
                meditationList[i].isBuffering = false

                // The stored copy always has isSelected false, while the in-memory row keeps its
                // selection. The insert runs on the calling thread.
                RoomDbHelper.getDatabase().meditationDao.insertMeditation(
                    meditationList[i].copy(
                        isSelected = false,
                        isPlaying = true,
                        isBuffering = false
                    )
                )

                notifyItemChanged(i) // Notify the adapter to update the UI for this item
            } else if (meditationList[i].meditationId == meditationId && state == "stop") {
                meditationList[i].isPlaying = false
                meditationList[i].isBuffering = false

                RoomDbHelper.getDatabase().meditationDao.insertMeditation(
                    meditationList[i].copy(
                        isSelected = false,
                        isPlaying = false,
                        isBuffering = false
                    )
                )

                notifyItemChanged(i) // Notify the adapter to update the UI for this item
            } else if (meditationList[i].meditationId == meditationId && state == "pause") {
                meditationList[i].isPlaying = false
                meditationList[i].isBuffering = false

                RoomDbHelper.getDatabase().meditationDao.insertMeditation(
                    meditationList[i].copy(
                        isSelected = false,
                        isPlaying = false,
                        isBuffering = false
                    )
                )

                notifyItemChanged(i)
            } else {
                meditationList[i].isPlaying = false
                meditationList[i].isBuffering = false

                RoomDbHelper.getDatabase().meditationDao.insertMeditation(
                    meditationList[i].copy(
                        isSelected = false,
                        isPlaying = false,
                        isBuffering = false
                    )
                )

                notifyItemChanged(i)
            }

            // The listener is called for the row that matches meditationId.
            if (meditationList[i].meditationId == meditationId) listener.onMeditationClick(meditationList[i])
        }
    }


    /**
     * Only the row at position is checked, and only when its id matches item. A position of -1, or
     * one outside the list, changes nothing, because the loop never reaches it. "downloading"
     * stops the loop; "downloaded" goes on, but no later index can match. Any other state does
     * nothing.
     */
    fun updateDownloadStateAt(item: Meditations, state: String, position: Int) {
        if (position != -1) {
            for (i in 0..<meditationList.size) {
                if (i == position) {
                    if (item.meditationId == meditationList[position].meditationId && state == "downloading") {

                        meditationList[position].downloadInProgress = true

                        notifyItemChanged(position)

                        break
                    } else if (item.meditationId == meditationList[position].meditationId && state == "downloaded") {

                        meditationList[position].downloadInProgress = false

                        notifyItemChanged(position)
                    }
                }
            }
        }
    }


    /**
     * Matches by id, not by position, so every row with that id is updated. States other than
     * "downloading" and "downloaded" are ignored.
     */
    fun updateDownloadState(item: Meditations, state: String) {
        for (i in 0..<meditationList.size) {
            if (item.meditationId == meditationList[i].meditationId && state == "downloading") {

                meditationList[i].downloadInProgress = true

                notifyItemChanged(i)

            } else if (item.meditationId == meditationList[i].meditationId && state == "downloaded") {

                meditationList[i].downloadInProgress = false

                notifyItemChanged(i)
            }
        }
    }
}
