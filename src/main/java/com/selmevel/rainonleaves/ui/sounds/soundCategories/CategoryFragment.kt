/*
 * Shows the sounds of one category as a list and keeps each row in step with playback, volume,
 * download and subscription events that arrive as local broadcasts. onCreate reads category and
 * tabType from the arguments. onViewCreated loads that category's Wallpapers rows from the Room
 * database and builds the adapter once. Before handing the rows to the adapter, it aligns each
 * row's isPlaying flag with MusicPlayerService's static state, then registers the receivers. Each
 * receiver reads its extras and forwards the work to the adapter, which is looked up through the
 * view, so the receivers are registered only from onViewCreated until onDestroyView. The
 * rewarded-ad flow uses two receivers that share selectedPosition and currentWallpaper: the first
 * stores them and the second starts the download.
 */
package com.selmevel.rainonleaves.ui.sounds.soundCategories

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
import com.github.ybq.android.spinkit.SpinKitView
import com.google.firebase.firestore.FirebaseFirestore
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.ui.wallpaper.WallpaperCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
import com.selmevel.rainonleaves.preferences.AppPreferences
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.dashboard.pager.ContentSource
import com.selmevel.rainonleaves.ui.sounds.soundCategories.adapter.SoundCategoryAdapter as CategoryAdapter
import com.selmevel.rainonleaves.viewHelper.ViewPagerScrollDisabler

class CategoryFragment : Fragment(), TitleCallbacks, WallpaperCallbacks {
    /**
     * Set only in onCreate from the "category" argument; if the arguments are missing, the first
     * read in onViewCreated throws UninitializedPropertyAccessException.
     */
    lateinit var category: Categories
    /**
     * Cleared and refilled every time the view is created, then handed to the adapter, so it
     * always holds the current category's stored rows.
     */
    private var soundList: ArrayList<Wallpapers> = ArrayList()
    /**
     * When this is ONLINE, onViewCreated shows the spinner and hides the list before
     * setupWallpaperList runs.
     */
    lateinit var tabType: ContentSource
    private val roomDbHelper: RoomDbHelper by lazy {
        RoomDbHelper.getDatabase()
    }

    /**
     * Looks up the RecyclerView on each access. It throws if there is no view or no adapter has
     * been set yet, so it can only be used after setupWallpaperList has run.
     */
    val adapter: CategoryAdapter
        get() = requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).adapter as CategoryAdapter
    /**
     * A new view has a RecyclerView with no adapter, so the full setup runs once per view. Later
     * calls on the same view only toggle visibility.
     */
    private fun setupWallpaperList() {

        requireView().findViewById<SpinKitView>(R.id.imgProgress).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).visibility = View.VISIBLE
        if (requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).adapter == null) {
            val adapter = CategoryAdapter(
                this,
                category.background_image_xxxhdpi, this
            )
            // RecyclerView rejects a change to stable ids once the adapter has observers, so this
            // must come before the adapter is attached below.
            adapter.setHasStableIds(true)

            requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist)?.adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist)?.layoutManager =
                LinearLayoutManager(activity)
            (requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations =
                false
            // With no item animator, change notifications rebind rows in place, with no fade
            // between the old and new contents.
            requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).itemAnimator = null
            // In the "play" state only the in-memory flag of the first row equal to
            // currentWallpaper is set. Nothing is written to the database on this path.
            if (MusicPlayerService.wallpaperState == "play") {
                soundList.find { it == MusicPlayerService.currentWallpaper }?.isPlaying = true
            } else if (MusicPlayerService.wallpaperState == "pause" || MusicPlayerService.wallpaperState == "stop") {
                // Only the first playing item is cleared and saved here. The loop below clears and
                // saves any others, but only for "stop" with no current wallpaper.
                soundList.find { it.isPlaying }?.let { it.isPlaying = false; RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(it) }
                if (MusicPlayerService.currentWallpaper == null) {
                    for (i in soundList.indices) {
                        if (soundList[i].isPlaying && MusicPlayerService.wallpaperState == "stop") {
                            soundList[i].isPlaying = false
                            // The row is already cleared in memory, and the copy written here
                            // carries the same false flag, so the stored row matches the list.
                            RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(
                                soundList[i].copy(
                                    isPlaying = false
                                )
                            )
                        }
                    }
                }
            } else {
                // Covers any other state, including null. Example: with no current wallpaper and
                // two rows stored as playing, both are cleared and re-inserted with isPlaying
                // false.
                if (MusicPlayerService.currentWallpaper == null) {
                    for (i in soundList.indices) {
                        if (soundList[i].isPlaying) {
                            soundList[i].isPlaying = false
                            RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(
                                soundList[i].copy(
                                    isPlaying = false
                                )
                            )
                        }
                    }
                }
            }
            // Runs after the flags are corrected, so the adapter binds rows with the reconciled
            // playing state.
            adapter.replaceSoundItems(
                soundList,
            )
        }
    }

    // Receiver to handle broadcast for seekbar toggle volume
    private val seekbarToggleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The !! throws if the broadcast has no extras, and a missing flag reads as false.
            // Without a wallpaperId, nothing is changed.
            val seekbarFlag = intent.extras!!.getBoolean("seekbarFlag")
            val wallpaperId = intent.extras?.getString("wallpaperId")
            wallpaperId?.let {
                adapter.hideSeekbarsExcept(it, seekbarFlag)
            }
        }
    }

    private val seekbarProgressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing progress extra reads as 0.
            val progress = intent.extras!!.getInt("progress")
            val wallpaperId = intent.extras?.getString("wallpaperId")
            wallpaperId?.let {
                adapter.setSoundVolume(it, progress)
            }

        }
    }
    // Receiver to handle broadcast for category states
    private val categoryStatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If wallpaperId is present but action is absent, the action!! below throws.
            val action = intent.getStringExtra("action")
            val wallpaperId = intent.extras?.getString("wallpaperId")
            val releasePlayerFlag = intent.extras?.getString("stopExo")
            wallpaperId?.let {
                adapter.updatePlaybackState(it, action!!)
            }
            // Any non-empty "stopExo" extra releases the player, whether or not a wallpaperId came
            // with it, and only after the row state has been updated.
            if (!releasePlayerFlag.isNullOrEmpty()) {
                adapter.releasePlayer()
            }
        }
    }

    // Receiver to handle broadcast for exoplayer
    private val exoIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            intent.extras!!.let {
                val wallpaperId = it.getString("wallpaperId")
                wallpaperId?.let { wallId ->
                    if (action == "playExo" || action == "stopExo") {

                        // For "playExo" and "stopExo", the running preview is stopped before the
                        // adapter handles the action, so a new preview never overlaps the old one.
                        // Other actions go straight to the adapter.
                        adapter.exoPlayerHelper.stopExoPlayer()
                    }
                    adapter.handleExoAction(wallId, action!!, context)

                }
            }
        }
    }

    // Receiver to handle broadcast for exo sound intents
    private val onSoundDeleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val wallpaperId = intent.getStringExtra("wallpaperId")
            val action = intent.getStringExtra("action")
            // Both extras are required, and the broadcast throws if either is missing.
            adapter.handleExoAction(wallpaperId!!, action!!, context)
        }
    }

    // Register the receivers
    private fun registerReceivers() {
        // With no context attached, nothing is registered.
        context?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(it)
            localBroadcastManager.registerReceiver(
                categoryStatesReceiver,
                IntentFilter("localReceiver")
            )
            localBroadcastManager.registerReceiver(
                seekbarToggleReceiver,
                IntentFilter("volumeSeekbarBroadcast")
            )
            localBroadcastManager.registerReceiver(
                seekbarProgressReceiver,
                IntentFilter("progressSeekbar")
            )

            // The same categoryStatesReceiver also serves "updateStates", so both actions are
            // handled identically.
            localBroadcastManager.registerReceiver(
                categoryStatesReceiver,
                IntentFilter("updateStates")
            )

            localBroadcastManager.registerReceiver(exoIntentReceiver, IntentFilter("intentExo"))
            localBroadcastManager.registerReceiver(
                onSoundDeleteReceiver,
                IntentFilter("exoSoundIntent")
            )
            localBroadcastManager.registerReceiver(
                showRewardedAdReceiver,
                IntentFilter("showRewardedAd")
            )
            localBroadcastManager.registerReceiver(
                rewardCompleteReceiver,
                IntentFilter("rewardCompleted")
            )
            localBroadcastManager.registerReceiver(
                soundDownloadStateReceiver,
                IntentFilter("soundDownloadComplete")
            )
            localBroadcastManager.registerReceiver(
                isSubscribedReceiver,
                IntentFilter("isSubscribed")
            )
        }
    }

    private val isSubscribedReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent) {
            // Only a true value triggers a full rebind. A false value, or no extra, is ignored.
            val isSubscribed = intent.getBooleanExtra("isSubscribed", false)

            if (isSubscribed) {
                adapter.notifyDataSetChanged()
            }
        }
    }
    // Unregister the receivers when the view is destroyed
    private fun unregisterReceivers() {
        // Must mirror registerReceivers. Unregistering removes a receiver from every filter it was
        // registered with.
        context?.let {
            val localBroadcastManager = LocalBroadcastManager.getInstance(it)
            localBroadcastManager.unregisterReceiver(categoryStatesReceiver)
            localBroadcastManager.unregisterReceiver(seekbarProgressReceiver)
            localBroadcastManager.unregisterReceiver(categoryStatesReceiver)
            localBroadcastManager.unregisterReceiver(seekbarToggleReceiver)
            localBroadcastManager.unregisterReceiver(exoIntentReceiver)
            localBroadcastManager.unregisterReceiver(onSoundDeleteReceiver)
            localBroadcastManager.unregisterReceiver(showRewardedAdReceiver)
            localBroadcastManager.unregisterReceiver(rewardCompleteReceiver)
            localBroadcastManager.unregisterReceiver(soundDownloadStateReceiver)
            localBroadcastManager.unregisterReceiver(isSubscribedReceiver)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, category and tabType stay uninitialized.
        arguments?.let {
            category = it.getSerializable("category") as Categories
            tabType = it.getSerializable("tabType") as ContentSource

        }
    }

    override fun onPause() {
        // Stops any playing preview while the view, which the adapter getter needs, still exists.
        adapter.exoPlayerHelper.stopExoPlayer()
        super.onPause()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(com.relaxsoul.oceansounds.R.layout.fragment_category, container, false)
    }
    override fun updateDownloadState(wallpapersId: String, state: String, position: Int) {
        // The adapter takes the position first, so the arguments are reordered here.
        adapter.updateDownloadState(position, wallpapersId, state)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mediaDownloader = MediaDownloader(requireContext())
        // Clearing first keeps rows from a previous view from being duplicated when the view is
        // recreated.
        soundList.clear()
            if (tabType == ContentSource.ONLINE) {
                requireView().findViewById<SpinKitView>(R.id.imgProgress).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rv_wallpaperlist).visibility = View.GONE
                // Set the UI based on the selected tab
            }
            val sounds = roomDbHelper
                .wallpaperDao.getWallpapers(category.categoryId)
            // The !! throws if the DAO returns null. An empty category gives an empty list.
            soundList.addAll(sounds!!)
            setupWallpaperList()
            // The receivers reach the list through the view, so they live as long as it does.
            registerReceivers()
    }
    override fun stopPreview(wallpapersId: String) {
        // Does nothing if the fragment is not attached to a context.
        context?.let {
            // The item's preview is stopped through the same path as a user stop.
            adapter.handleExoAction(wallpapersId, "stopExo", it)
        }
    }

    override fun hideGlobalStop() {
        (activity as? DashboardActivity)?.setGlobalStopVisibility(View.GONE)
    }

    override fun setLoading(isLoad: Boolean) {
        // A new ViewPagerScrollDisabler is built on each call and passed the loading flag.
        ViewPagerScrollDisabler(requireContext()).setTouchIntercept(isLoad)
    }

    override fun logSoundSelection(state: String, audioId: String, audioName: String) {
        (activity as? DashboardActivity)?.logSoundSelection(state, audioId, audioName)
    }

    private val showRewardedAdReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // With no "wallpaper" extra, the stored selection is left unchanged.
            val wallpaper = intent.getSerializableExtra("wallpaper")
            wallpaper?.let {
                currentWallpaper = it as Wallpapers
                // -1 is stored when the broadcast has no position.
                selectedPosition = intent.getIntExtra("position", -1)
                resetSelection()

            }
        }
    }
    private val rewardCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Does nothing until showRewardedAdReceiver has stored a wallpaper. The row is marked
            // "downloading" before the download starts, and the stored values are not cleared
            // here.
            currentWallpaper?.let { wallpaper ->
                adapter.updateDownloadState(selectedPosition, wallpaper.wallpapersId, "downloading") // Use the variable from the first receiver
                context?.let {
                    MediaDownloader(it).downloadWallpaper(wallpaper, selectedPosition)
                }

            }

        }
    }

    private val soundDownloadStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val wallpaper = intent.getSerializableExtra("wallpaper") as? Wallpapers
            wallpaper?.let {
                val state = intent.getStringExtra("soundDownloadState")
                // Only the "downloaded" state updates the row. Other states are ignored.
                if (state == "downloaded") {
                    // A missing position reads as -1.
                    val pos = intent.getIntExtra("position", -1)
                    adapter.updateDownloadState(pos, it.wallpapersId, "downloaded")
                    adapter.notifyItemIfChanged(it, pos)
                }
            }
        }
    }

    fun resetSelection() {
    }

    override fun resetBackPressCount() {
        (activity as? DashboardActivity)?.setBackPressCount(0)
    }

    /**
     * Shared by the two rewarded-ad receivers; -1 means no position was given.
     */
    var selectedPosition = -1
    var currentWallpaper: Wallpapers? = null
    override fun onWallpaperSelected(wallpaperModel: Wallpapers, position: Int) {
        (activity as? DashboardActivity)?.stopAndOpenSubscription(wallpaperModel, null, position )
    }

    override fun onDestroyView() {
        // Unregistering before super keeps any receiver from reaching the adapter through a view
        // that is being destroyed.
        unregisterReceivers() // Unregister receivers when no longer needed
        super.onDestroyView()
    }
    private val appPreferences by lazy { AppPreferences(requireContext()) }

    private val firestore by lazy { FirebaseFirestore.getInstance() }

    companion object {
        /**
         * The bundle must carry Serializable "category" and "tabType" entries for onCreate to
         * initialize the fragment.
         */
        fun newInstance(bundle: Bundle): CategoryFragment {
            val fragment = CategoryFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


}
