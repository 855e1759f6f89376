/*
 * Shows one tab of music tracks in a RecyclerView and keeps it in step with the player and
 * downloader through local broadcasts. The tab type picks the data: every track from the database
 * for AVAILABLE, the favourite tracks for DOWNLOADED. The list is loaded into musicList in
 * onViewCreated and handed to a MusicAdapter in initAdapter. Receivers are registered in onCreate
 * and removed in onDestroy, so they outlive the view and reach the adapter only through
 * musicAdapter, which is null while no view exists. The fragment is also the adapter's
 * MusicCallbacks, passing selection and logging on to DashboardActivity.
 */
package com.selmevel.rainonleaves.ui.firebaseMusic.musicTabFragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.selmevel.rainonleaves.callback.MusicCallbacks
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.musics.adapter.MusicAdapter
import com.relaxsoul.oceansounds.R

/**
 * The defaults give a no-argument constructor for recreation; such an instance shows the available
 * tab and, with no viewPagerCallback, never gets an adapter.
 */
class MusicFragment(
    private val tabType: MusicTab = MusicTab.AVAILABLE, private val viewPagerCallback: TitleCallbacks? = null
) : Fragment(), MusicCallbacks {

    /**
     * Tracks shown by this tab. The DOWNLOADED tab adds and removes entries here in step with the
     * adapter, and the contains checks depend on how Musics defines equality.
     */
    val musicList: ArrayList<Musics> = arrayListOf()
    /**
     * Position and track stored by the last showRewardedAd broadcast; -1 when none has arrived or
     * the broadcast carried no position.
     */
    var playingPosition: Int = -1
    var currentMusic: Musics? = null

    /**
     * Built on first use, which is the query in onViewCreated.
     */
    private val roomDbHelper: RoomDbHelper by lazy {
        RoomDbHelper.getDatabase()
    }

    /**
     * Looked up again on each access. Null while the fragment has no view, or no adapter.
     */
    val musicAdapter: MusicAdapter?
        get() = view?.findViewById<RecyclerView>(R.id.recyclerView_musicPlaylistFragment_musicList)?.adapter as? MusicAdapter

    /**
     * Redraws every row when the subscription flag is true; a false or missing flag changes
     * nothing.
     */
    private val isSubscribedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val isSubscribed = intent.getBooleanExtra("isSubscribed", false)
            if (isSubscribed) musicAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only the "downloaded" state with a Musics extra does anything; any other state, or a
     * broadcast without the track, is ignored.
     */
    private val musicDownloadStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val musicToDownload: Musics? = intent.getSerializableExtra("musics") as? Musics
            musicToDownload?.also { musics ->
                when (intent.getStringExtra("musicDownloadState")) {
                    "downloaded" -> {
                        val position = intent.getIntExtra("position", -1)
                        musicAdapter?.updateDownloadState(
                            musicId = musics.categoryId,
                            state = "downloaded",
                            position = position,
                        )
                        // AVAILABLE keeps the row and clears its in-progress mark; DOWNLOADED
                        // appends the track unless it is already listed, so a repeated broadcast
                        // adds no duplicate.
                        when (tabType) {
                            MusicTab.AVAILABLE -> {
                                musicAdapter?.markNotDownloading(
                                    musics = musicToDownload,
                                    position = position
                                )
                            }

                            MusicTab.DOWNLOADED -> {
                                if (!musicList.contains(musicToDownload)) {
                                    musicList.add(musicToDownload)
                                    musicAdapter?.addMusic(musicToDownload)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    private val rewardCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Relies on an earlier showRewardedAd broadcast to set currentMusic and
            // playingPosition. Without one, nothing is downloaded. Both tabs hear these
            // broadcasts; only the available tab, which lists every track, downloads.
            currentMusic?.takeIf { tabType == MusicTab.AVAILABLE }?.let {
                // Shows the row as downloading before the download begins, at the position stored
                // by the earlier broadcast.
                musicAdapter?.updateDownloadState(it.categoryId, "downloading", playingPosition)
                // No download starts if the receiver is given a null context.
                val mediaDownloader = context?.let { receiverContext -> MediaDownloader(receiverContext) }
                mediaDownloader?.downloadMusic(it, playingPosition)
            }
        }

    }
    /**
     * Stores which track a rewarded ad is for. A broadcast without a musics extra leaves the
     * earlier values unchanged; an extra that is not Musics makes the cast throw.
     */
    private val showRewardedAdReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val musics = intent.getSerializableExtra("musics")
            musics?.let {
                currentMusic = musics as Musics
                playingPosition = intent.getIntExtra("position", -1)
            }
        }
    }
    /**
     * Forwards a player action for one track to the adapter. A broadcast without musicId is
     * ignored; one with musicId must also carry an action extra.
     */
    private val musicExoIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            val musicId = intent.extras?.getString("musicId")
            if (musicId != null) {
                musicAdapter?.handlePlayerAction(context, musicId, action!!)
            }
        }
    }
    /**
     * Requires extras to be present; the progress defaults to 0 when the seekbarProgress extra is
     * absent.
     */
    private val updateSeekbarProgressReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val seekbarProgress = intent.getIntExtra("seekbarProgress", 0)
            val musicId = intent.extras!!.getString("musicId")
            musicAdapter?.updateSeekbarProgress(musicId, seekbarProgress)
        }
    }
    /**
     * Acts only on tracks in this tab's list. Both tabs first pass the action to the player for
     * that track; AVAILABLE then resets the row, while DOWNLOADED drops it from the list and the
     * adapter.
     */
    private val deleteMusicReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val deleteMusic: Musics = intent.getSerializableExtra("deleteMusic") as Musics
            val action = intent.getStringExtra("action")
            if (musicList.contains(deleteMusic)) {
                musicAdapter?.handlePlayerAction(context, deleteMusic.categoryId, action!!)
                when (tabType) {
                    MusicTab.AVAILABLE -> {
                        musicAdapter?.resetMusic(deleteMusic)
                    }

                    MusicTab.DOWNLOADED -> {
                        musicList.remove(deleteMusic)
                        musicAdapter?.removeMusic(deleteMusic)
                    }
                }
            }
        }
    }
    /**
     * AVAILABLE updates the existing row in place; DOWNLOADED appends the track once, skipping it
     * if already listed. The addMusic extra must be a Musics.
     */
    private val addMusicToListReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val addMusic = intent.getSerializableExtra("addMusic") as Musics
            when (tabType) {
                MusicTab.AVAILABLE -> {
                    musicAdapter?.updateMusic(addMusic)
                }

                MusicTab.DOWNLOADED -> {
                    if (!musicList.contains(addMusic)) {
                        musicList.add(addMusic)
                        musicAdapter?.addMusic(addMusic)
                    }
                }
            }

        }
    }
    /**
     * The two checks run independently, so one broadcast can both update a track's play state and
     * release the player when stopExo is non-empty.
     */
    private val musicStateToggleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getStringExtra("action")
            val musicId = intent.extras?.getString("musicId")
            val clearQueue = intent.extras?.getString("stopExo")
            if (musicId != null) {
                musicAdapter?.updatePlaybackState(state, musicId)
            }
            if (!clearQueue.isNullOrEmpty()) {
                musicAdapter?.releasePlayer()
            }
        }
    }

    /**
     * Registers with the local broadcast manager only; nothing is registered if the fragment has
     * no context yet. Each action string must match the one the sender uses.
     */
    private fun registerReceivers() {
        val localBroadcastManager = context?.let { LocalBroadcastManager.getInstance(it) }
        localBroadcastManager?.registerReceiver(deleteMusicReceiver, IntentFilter("deleteMusic"))
        localBroadcastManager?.registerReceiver(musicStateToggleReceiver, IntentFilter("localMusicBroadcast"))
        localBroadcastManager?.registerReceiver(addMusicToListReceiver, IntentFilter("addMusic"))
        localBroadcastManager?.registerReceiver(updateSeekbarProgressReceiver, IntentFilter("seekbarProgress"))
        localBroadcastManager?.registerReceiver(musicExoIntentReceiver, IntentFilter("intentMusicExo"))
        localBroadcastManager?.registerReceiver(showRewardedAdReceiver, IntentFilter("showRewardedAd"))
        localBroadcastManager?.registerReceiver(rewardCompleteReceiver, IntentFilter("rewardCompleted"))
        localBroadcastManager?.registerReceiver(musicDownloadStateReceiver, IntentFilter("musicDownloadComplete"))
        localBroadcastManager?.registerReceiver(isSubscribedReceiver, IntentFilter("isSubscribed"))
    }

    /**
     * Removes every receiver that registerReceivers adds, so none is called after the fragment is
     * destroyed.
     */
    private fun unregisterReceivers() {
        val localBroadcastManager = context?.let { LocalBroadcastManager.getInstance(it) }
        localBroadcastManager?.unregisterReceiver(deleteMusicReceiver)
        localBroadcastManager?.unregisterReceiver(musicStateToggleReceiver)
        localBroadcastManager?.unregisterReceiver(addMusicToListReceiver)
        localBroadcastManager?.unregisterReceiver(updateSeekbarProgressReceiver)
        localBroadcastManager?.unregisterReceiver(musicExoIntentReceiver)
        localBroadcastManager?.unregisterReceiver(showRewardedAdReceiver)
        localBroadcastManager?.unregisterReceiver(rewardCompleteReceiver)
        localBroadcastManager?.unregisterReceiver(musicDownloadStateReceiver)
        localBroadcastManager?.unregisterReceiver(isSubscribedReceiver)
    }

    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered here rather than with the view, so broadcasts still arrive while the view is
        // gone; their adapter calls then do nothing.
        registerReceivers()
        super.onCreate(savedInstanceState)
    }


    override fun releasePlayer() {
        musicAdapter?.releasePlayer()
    }

    /**
     * Releases the adapter's player each time the fragment leaves the foreground.
     */
    override fun onPause() {
        musicAdapter?.releasePlayer()
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Runs its body only once per view: if the RecyclerView already has an adapter, nothing here
     * runs, including the play-state sync.
     */
    fun initAdapter() {
        val musicAdapterRecyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView_musicPlaylistFragment_musicList)
        if (musicAdapterRecyclerView.adapter == null) {
            // Without a viewPagerCallback the adapter stays null, and musicAdapter returns null
            // from then on.
            val playlistAdapter = viewPagerCallback?.let { MusicAdapter(musicViewPagerCallback = it, this) }
            musicAdapterRecyclerView.run {
                adapter = playlistAdapter
                layoutManager = LinearLayoutManager(activity)
            }
            val animator = musicAdapterRecyclerView.itemAnimator
            // Turning off change animations stops rows from cross-fading on each progress or state
            // notify.
            if (animator is SimpleItemAnimator) {
                animator.supportsChangeAnimations = false
            }
            // Syncs isPlaying flags with the service. Example: state "play" with currentMusic
            // equal to the third track sets only that item's flag; "pause" or "stop" clears it
            // instead. Other items keep their stored values.
            if (MusicPlayerService.musicState == "play") {
                val currentPlayingMusic = musicList.find { it == MusicPlayerService.currentMusic }
                currentPlayingMusic?.isPlaying = true
            } else if (MusicPlayerService.musicState == "pause" || MusicPlayerService.musicState == "stop") {
                val currentPlayingMusic = musicList.find { it == MusicPlayerService.currentMusic }
                currentPlayingMusic?.isPlaying = false
                // With no current track, tracks still flagged as playing are cleared and written
                // back one by one, but only in state "stop".
                if (MusicPlayerService.currentMusic == null) {
                    for (i in musicList.indices) {
                        if (musicList[i].isPlaying && MusicPlayerService.musicState == "stop") {
                            musicList[i].isPlaying = false
                            RoomDbHelper.getDatabase().musicDao
                                .updateMusic(musicList[i])
                        }
                    }
                }
            } else {
                // Any other state, such as one never set, clears every stored playing flag when
                // the service has no current track.
                if (MusicPlayerService.currentMusic == null) {
                    for (i in musicList.indices) {
                        if (musicList[i].isPlaying) {
                            musicList[i].isPlaying = false
                            RoomDbHelper.getDatabase().musicDao
                                .updateMusic(musicList[i])
                        }
                    }
                }
            }
            // Reads the adapter just set above, so it receives the list with its flags already
            // synced.
            musicAdapter?.setMusicList(musicList)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mediaDownloader = MediaDownloader(requireContext())

        // Replaces the items of an earlier view. Must run before initAdapter, which reads these
        // items.
        musicList.clear()
        // The query must return a list; a null result throws at the non-null assertion.
        musicList.addAll(
            when (tabType) {
                MusicTab.AVAILABLE -> {
                    roomDbHelper.musicDao.getMusics()
                }

                MusicTab.DOWNLOADED -> {
                    roomDbHelper.musicDao
                        .getFavouriteMusics()
                }
            }!!
        )
        initAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_music, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Passed on only when hosted by DashboardActivity; in any other host the event is dropped.
     */
    override fun logSoundSelection(state: String, audioId: String, audioName: String) {
        (activity as? DashboardActivity)?.logSoundSelection(state, audioId, audioName)
    }

    /**
     * Sends a stopExo action for the track through the adapter; does nothing without a context or
     * a view.
     */
    override fun stopPreview(musicId: String) {
        context?.let { musicAdapter?.handlePlayerAction(context = it, musicId = musicId, "stopExo") }
    }

    /**
     * Selecting a track marks sound as playing and opens the subscription flow with the track and
     * its position.
     */
    override fun onMusicSelected(musicItem: Musics, position: Int) {
        (activity as? DashboardActivity)?.setSoundPlaying(true)
        (activity as? DashboardActivity)?.stopAndOpenSubscription(null, music = musicItem, page = position)
    }

    /**
     * Ignored while no view or adapter exists.
     */
    override fun updateDownloadState(musicId: String, state: String, position: Int) {
        musicAdapter?.updateDownloadState(musicId, state, position)
    }

}
