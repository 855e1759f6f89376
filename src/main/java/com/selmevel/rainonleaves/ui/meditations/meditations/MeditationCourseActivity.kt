/*
 * Shows the meditations of one category passed in the launch intent, with a header for the chosen
 * item, and lets the user download it or start and stop it. Play and stop requests go to
 * MusicPlayerService through a started and bound service intent plus a "localReceiver" broadcast.
 * The screen then follows playback by reading the service's static fields and by handling local
 * broadcasts for progress, timer, download and completion. Playing, buffering and selection flags
 * live on the Meditations objects in meditationList. Those flags are written to the Room DAO as
 * copies and pushed to the grid adapter. Receivers are registered in onCreate and all removed in
 * onDestroy.
 */
package com.selmevel.rainonleaves.ui.meditations.meditations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.broadcast.MeditationDownloadKeys
import com.selmevel.rainonleaves.broadcast.MeditationKeys
import com.selmevel.rainonleaves.broadcast.dismissBannerAd
import com.selmevel.rainonleaves.broadcast.showBannerAd
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.isDownload
import com.selmevel.rainonleaves.database.EntityModels.isPaid
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.TimerPrefs
import com.selmevel.rainonleaves.preferences.removeAds
import com.selmevel.rainonleaves.preferences.isSubscribed
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.service.ExoPlayerHelper
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.ui.dashboard.playback.PlaybackStopper
import com.selmevel.rainonleaves.ui.meditations.meditations.adapter.MeditationListAdapter
import com.selmevel.rainonleaves.ui.meditations.meditations.listener.MeditationListener
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import com.yodo1.mas.Yodo1Mas
import com.yodo1.mas.error.Yodo1MasError
import com.yodo1.mas.event.Yodo1MasAdEvent

import me.cytelix.module.ad.AdTrait
import me.cytelix.module.ad.AdTraitImpl

/**
 * Passes itself to MeditationListAdapter as the MeditationListener in setupPlaylist, and delegates
 * the AdTrait members to AdTraitImpl.
 */
class MeditationCourseActivity : ROLActivity(), MeditationListener, AdTrait by AdTraitImpl() {

    /**
     * The activity must be started with a Meditation_Categories under "meditationCategoryItem".
     * The non-null cast throws on first use if the extra is missing or of another type, and that
     * use happens in onCreate.
     */
    private val category by lazy { intent.getSerializableExtra("meditationCategoryItem") as Meditation_Categories }
    private val meditationList = ArrayList<Meditations>()
    /**
     * Stays an empty Meditations until showInitialMeditation takes index 0. After that only
     * onMeditationSelected replaces it. Every header button and toggle decision reads this field.
     */
    private var currentMeditation = Meditations()
    /**
     * When non-null, a "rewardCompleted" broadcast starts downloading this item.
     */
    private var pendingDownload: Meditations? = null
    private var savedPosition: Long = 0
    /**
     * Overwritten in restoreTimer with the stored paused time. The timer receiver works on its own
     * local value instead.
     */
    private var timerMillis: Long = savedPosition
    private val mediaDownloader by lazy { MediaDownloader(this) }
    private val subscriptionHelper by lazy { SubscriptionPrefs(this) }
    private val dashboardHelper by lazy { PlaybackStopper(this) }
    /**
     * One preview player owned by this screen. It is stopped before every toggle, preview play,
     * subscription launch and finish, so at most one preview sounds at a time.
     */
    private var exoPlayerHelper = ExoPlayerHelper()
    private val paymentHelper by lazy { SubscriptionPrefs(this) }
    /**
     * Gates the PlaybackStopper call in stopPlayback. togglePlayOrDownload resets it to false
     * before each service request.
     */
    private var stopRequested = false

    /**
     * Routes back presses through finishWithResult, so the preview player is stopped and RESULT_OK
     * is set before the screen closes.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.relaxsoul.oceansounds.R.layout.activity_meditation_exercise)
        // The order matters: the list must be loaded before showInitialMeditation and
        // setupPlaylist read it, and playlistAdapter only works once setupPlaylist has attached the
        // adapter.
        setupAdListener()
        // LocalBroadcastManager delivers sendBroadcast on the main looper, so nothing reaches
        // these receivers until onCreate returns. By then the list is loaded and the adapter is
        // attached.
        registerReceivers()
        loadMeditationList()
        showInitialMeditation()
        setupPlaylist()
        // Restores the timer from MusicPlayerService.timerState, so it reflects a timer started
        // before this screen opened.
        restoreTimer()
        setupClickListeners()
    }

    /**
     * Uses the first meditation as the header item. With an empty list, index 0 throws and is
     * caught here. The header texts then stay as laid out and currentMeditation stays empty.
     */
    private fun showInitialMeditation() {
        try {
            currentMeditation = meditationList[0]
            findViewById<TextView>(R.id.txvMeditationCategoryName).text = category.name
            findViewById<TextView>(R.id.txvMeditationName).text = currentMeditation.name
            findViewById<TextView>(R.id.txvMeditationTime).text = "${currentMeditation.time} minutes"
            // Exactly one item, the first, ends up selected. Selection left over on the loaded
            // objects is cleared.
            meditationList.forEachIndexed { index, item -> item.isSelected = index == 0 }
            // Stored progress is shown only when the item is flagged as playing. Otherwise the bar
            // starts at 0.
            if (currentMeditation.isPlaying) findViewById<ProgressBar>(R.id.meditaionseekbar).progress = currentMeditation.progress
            else findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
            currentMeditation.isSelected = true
            updateItemButtons(currentMeditation)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }

    }

    /**
     * An active pause on the subscription shows the banner even when removeAds is set. removeAds
     * hides it only when the subscription is not paused. In every other case the banner is shown.
     */
    override fun onResume() {
        super.onResume()
        Yodo1Mas.getInstance().isRewardedAdLoaded
        if (subscriptionHelper.isSubsPaused)
            showBannerAd(this, 10, 0, 200)
        else if (subscriptionHelper.removeAds)
            dismissBannerAd(this)
        else showBannerAd(this, 10, 0, 200)
    }

    private fun setupAdListener() {
        // Closing an interstitial ends the screen the same way as a back press. Opening an
        // interstitial or failing to show one leaves the screen as it is.
        Yodo1Mas.getInstance().setInterstitialListener(object : Yodo1Mas.InterstitialListener {
            override fun onAdOpened(adEvent: Yodo1MasAdEvent) {
            }

            override fun onAdError(adEvent: Yodo1MasAdEvent, error: Yodo1MasError) {

            }

            override fun onAdClosed(adEvent: Yodo1MasAdEvent) {
                finishWithResult()
            }
        })
    }

    private fun loadMeditationList() {
        meditationList.clear()
        // Queries by the category's id on the main thread. A null DAO result throws here, inside
        // onCreate.
        meditationList.addAll(database.meditationDao.getMeditations(category.categoryId)!!)
    }

    /**
     * Handler for the global stop icon. It always stops the preview and hides the icon. Only when
     * stopRequested is false does it also stop playback through PlaybackStopper and mark the
     * service's meditation row as stopped in the adapter.
     */
    private fun stopPlayback() {
        exoPlayerHelper.stopExoPlayer()
        findViewById<ImageView>(R.id.imgGlobalStopIcon).visibility = View.GONE
        if (!stopRequested) {
            dashboardHelper.stopPlayback()
            MusicPlayerService.currentMeditation?.meditationId?.let { id -> playlistAdapter.updatePlaybackState("stop", id) }
        }
    }

    private fun restoreTimer() {
        // An empty or "resetTime" state hides the timer until an "updateTimer" broadcast starts
        // it. "pauseTime" shows the stored paused value. Any other state leaves the view as laid
        // out until an "updateTimer" broadcast arrives.
        if (MusicPlayerService.timerState == "resetTime" || MusicPlayerService.timerState == "") findViewById<TextView>(R.id.txvAppTimer).visibility = View.GONE
        else if (MusicPlayerService.timerState == "pauseTime") {
            // Worked example: a stored 3,725,000 ms gives 5 seconds (3725 % 60), 2 minutes (62 %
            // 60) and 1 hour. The timer then reads "01:02".
            timerMillis = TimerPrefs(this).getTimeWhenPaused(0)
            val seconds = (timerMillis / 1000).toInt() % 60
            val minutes = (timerMillis / (1000 * 60) % 60).toInt()
            // Hours wrap at 24 here, so 25 hours (90,000,000 ms) shows as hour 1.
            val hours = (timerMillis / (1000 * 60 * 60) % 24).toInt()
            updateTimerText(hours, minutes, seconds)
        }
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.imgBackPress).setOnClickListener { onBackPressed() }
        // Play and pause both call the same toggle. The action it takes depends on
        // currentMeditation's isPlaying and download state, not on which button was tapped.
        findViewById<ImageView>(R.id.imgPlayMeditation).setOnClickListener { togglePlayOrDownload() }
        findViewById<ImageView>(R.id.imgPauseMeditation).setOnClickListener { togglePlayOrDownload() }
        findViewById<ImageView>(R.id.imgGlobalStopIcon).setOnClickListener { stopPlayback() }
    }

    /**
     * Stops the preview, then returns RESULT_OK with an empty intent to the caller.
     */
    private fun finishWithResult() {
        exoPlayerHelper.stopExoPlayer()
        setResult(RESULT_OK, Intent())
        finish()
    }

    /**
     * Stops the preview before the subscription screen opens. The result for request code 1
     * reaches handleActivityResult, which takes no action.
     */
    private fun openSubscription() {
        pauseExoPlayer()
        val intent = Intent(this, SubscriptionActivity::class.java).apply { putExtra("fromMeditation", true) }
        startActivityForResult(intent, 1)
    }

    /**
     * Decides between subscription, download and service play or stop for currentMeditation. The
     * non-downloaded branch never contacts the service. The downloaded branch always sends a
     * service intent and a local broadcast.
     */
    private fun togglePlayOrDownload() {
        // Every other item loses its playing and buffering flags, in memory only. Each such item
        // also refreshes the header buttons, which updateItemButtons sets from whichever item it
        // is given.
        for (index in 0 until meditationList.size) {
            if (currentMeditation.meditationId != meditationList[index].meditationId) {
                meditationList[index].isPlaying = false
                meditationList[index].isBuffering = false
                exoPlayerHelper.stopExoPlayer()
                updateItemButtons(meditationList[index])
            }
        }
        // For a paid item that is not downloaded, a paused subscription or a missing one opens
        // SubscriptionActivity. Free items, and paid ones with an active subscription, go to
        // download.
        if (!currentMeditation.isDownload()) {
            if (currentMeditation.isPaid() && paymentHelper.isSubsPaused) openSubscription()
            else if (currentMeditation.isPaid() && !paymentHelper.isSubscribed) openSubscription()
            else {
                updateItemButtons(currentMeditation)
                // A download already under way for this item only shows a toast, so the same item
                // is never queued twice from here.
                if (currentMeditation.downloadInProgress) Toast.makeText(this, "Downloading in Progress", Toast.LENGTH_SHORT).show()
                else {
                    // The row is marked "downloading" before the downloader starts. Later states
                    // arrive through meditationDownloadProgressReceiver.
                    playlistAdapter.updateDownloadState(currentMeditation, "downloading")
                    MediaDownloader(this).downloadMeditation(currentMeditation)
                }
            }
        } else {
            // globalIntent always carries "globalAction". globalStopIconStateReceiver in this
            // screen relies on that to have non-null extras.
            val serviceIntent = Intent(this@MeditationCourseActivity, MusicPlayerService::class.java)
            val globalIntent = Intent("localReceiver")
            stopRequested = false
            exoPlayerHelper.stopExoPlayer()
            // A playing item is stopped. Its flags, progress, header bar and stored copy are all
            // reset to 0 before the service is told to stop.
            if (currentMeditation.isPlaying) {
                serviceIntent.action = "stop"
                globalIntent.putExtra("globalAction", "stop")
                globalIntent.putExtra(MeditationKeys.ifNullKey, true)
                currentMeditation.isPlaying = false
                currentMeditation.progress = 0
                currentMeditation.isBuffering = false
                updateItemButtons(currentMeditation)
                findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                database.meditationDao.insertMeditation(currentMeditation.copy(isPlaying = false, isBuffering = false, progress = 0))
                serviceIntent.putExtra("mediaActionModel", MediaActionModel(MediaCategory.MEDITATION, MediaAction.STOP_MEDIA, null, null, meditation = currentMeditation))
            } else {
                // Not playing, so the item is marked playing in memory and in the DAO. The service
                // gets PLAY_MEDIA for it.
                serviceIntent.action = "play"
                globalIntent.putExtra("globalAction", "play")
                currentMeditation.isPlaying = true
                currentMeditation.isBuffering = false
                updateItemButtons(currentMeditation)
                database.meditationDao.insertMeditation(currentMeditation.copy(isPlaying = true, isBuffering = false))
                serviceIntent.putExtra("mediaActionModel", MediaActionModel(MediaCategory.MEDITATION, MediaAction.PLAY_MEDIA, null, null, meditation = currentMeditation))
            }
            // From API 26 a service started while the app may be in the background has to be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent)
            else startService(serviceIntent)
            bindToService(serviceIntent)
            LocalBroadcastManager.getInstance(this@MeditationCourseActivity).sendBroadcast(globalIntent)
        }
    }

    /**
     * musicStateToggleReceiver and meditationDownloadProgressReceiver are each registered for two
     * actions. There are eight distinct receivers in total.
     */
    private fun registerReceivers() {
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.registerReceiver(musicStateToggleReceiver, IntentFilter("localMeditationBroadcast"))
        broadcastManager.registerReceiver(musicStateToggleReceiver, IntentFilter("meditationComplete"))
        broadcastManager.registerReceiver(updateTimerReceiver, IntentFilter("updateTimer"))
        broadcastManager.registerReceiver(globalStopIconStateReceiver, IntentFilter("localReceiver"))
        broadcastManager.registerReceiver(globalStopToggleFromNotificationReceiver, IntentFilter("globalStopButtonState"))
        broadcastManager.registerReceiver(rewardCompleteReceiver, IntentFilter("rewardCompleted"))
        broadcastManager.registerReceiver(exoIntentReceiver, IntentFilter(MeditationDownloadKeys.exoPlayerKey))
        broadcastManager.registerReceiver(updateMeditationProgressReceiver, IntentFilter(MeditationDownloadKeys.progressKey))
        broadcastManager.registerReceiver(meditationDownloadProgressReceiver, IntentFilter(MeditationDownloadKeys.downloadProgressKey))
        broadcastManager.registerReceiver(meditationDownloadProgressReceiver, IntentFilter(MeditationDownloadKeys.downloadCompleteKey))
    }

    /**
     * unregisterReceiver drops every filter registered for a receiver, so listing each receiver
     * once undoes both double registrations.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).apply {
            listOf(musicStateToggleReceiver, updateTimerReceiver, globalStopIconStateReceiver, globalStopToggleFromNotificationReceiver,
                rewardCompleteReceiver, exoIntentReceiver, updateMeditationProgressReceiver, meditationDownloadProgressReceiver)
                .forEach { unregisterReceiver(it) }
        }
        super.onDestroy()
    }

    /**
     * Handles both download progress and completion. The header follows only when the broadcast's
     * item equals currentMeditation by equals(). The grid row is updated for any item.
     */
    private val meditationDownloadProgressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val meditation = intent.getSerializableExtra("meditation") as? Meditations
            val action = intent.getStringExtra(MeditationKeys.downloadCompleteKey)
            if (meditation != null) {
                if (currentMeditation == meditation) {
                    // Only "downloading" shows the spinner. Any other value, including a missing
                    // one, is treated as finished: buffering and downloadInProgress are cleared
                    // and the play button returns.
                    if (action == "downloading") {
                        meditation.isBuffering = true
                        meditation.downloadInProgress = true
                        RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation.copy(isBuffering = true, downloadInProgress = true))
                        findViewById<SpinKitView>(R.id.imgBufferMeditation).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.GONE
                    } else {
                        meditation.isBuffering = false
                        meditation.downloadInProgress = false
                        RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation.copy(isBuffering = false, downloadInProgress = false))
                        findViewById<SpinKitView>(R.id.imgBufferMeditation).visibility = View.GONE
                        findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.VISIBLE
                    }
                }
                // The state string is required here. A broadcast with a meditation but no state
                // throws on the non-null assertion.
                playlistAdapter.updateDownloadState(meditation, action!!)
            }
        }
    }

    /**
     * Drives the header bar from the service's current meditation and state. The duration and
     * progress extras default to 0 when absent.
     */
    private val updateMeditationProgressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val playingMeditationId = MusicPlayerService.currentMeditation?.meditationId
            val meditationState = MusicPlayerService.meditationState
            val duration = intent.getIntExtra(MeditationKeys.durationKey, 0)
            val progress = intent.getIntExtra(MeditationKeys.progressKey, 0)
            for (index in 0 until meditationList.size) {
                // In "play" state, the bar tracks and stores progress only when the header shows
                // the playing item. Another header item gets the same max but progress 0. The loop
                // stops at the first match.
                if (meditationList[index].meditationId == playingMeditationId && meditationState == "play") {
                    if (currentMeditation.meditationId == playingMeditationId) {
                        findViewById<ProgressBar>(R.id.meditaionseekbar).max = duration
                        findViewById<ProgressBar>(R.id.meditaionseekbar).progress = progress
                        database.meditationDao.insertMeditation(meditationList[index].copy(progress = progress))
                    } else {
                        findViewById<ProgressBar>(R.id.meditaionseekbar).max = duration
                        findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                    }
                    break
                } else if (meditationList[index].meditationId == playingMeditationId && meditationState == "pause") {
                    // In "pause" state, the bar takes its value from
                    // meditationDao.countMeditations for the service's item.
                    findViewById<ProgressBar>(R.id.meditaionseekbar).progress = database.meditationDao.countMeditations(playingMeditationId)
                    break
                } else if (meditationState == "stop") {
                    findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                    database.meditationDao.insertMeditation(meditationList[index].copy(progress = 0))
                }
            }
        }
    }

    /**
     * Serves both "localMeditationBroadcast" and "meditationComplete". Broadcasts without a
     * meditationId change nothing.
     */
    private val musicStateToggleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            val meditationId = intent.extras?.getString("meditationId")
            val isCompleted = intent.getStringExtra(MeditationKeys.isCompleteKey)
            val stopExoPlayer = intent.extras?.getString("stopExo")
            if (meditationId != null) {
                if (action != "") {
                    // "buffer" only refreshes the header buttons from the matching item, through
                    // handleExoAction.
                    if (action == "buffer") handleExoAction(meditationId, action)
                    else {
                        if (isCompleted == "isComplete" && meditationId == currentMeditation.meditationId) {
                            // On completion of the header's meditation this toggles it. When it is
                            // downloaded and marked playing, that sends stop to the service and
                            // resets its progress.
                            togglePlayOrDownload()
                        }
                        playlistAdapter.updatePlaybackState(action, meditationId)
                    }
                }
                // Any non-empty "stopExo" extra stops the preview, whatever the action was.
                if (stopExoPlayer != null && stopExoPlayer.isNotEmpty()) exoPlayerHelper.stopExoPlayer()
            }
        }
    }

    private val exoIntentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            // Extras are asserted non-null, so a bare intent throws here. A missing meditationId
            // just returns.
            val meditationId = intent.extras!!.getString("meditationId")
            if (meditationId == null) return
            // Both preview actions first stop whatever preview is sounding. handleExoAction then
            // plays the new item or leaves it stopped.
            if (action == "playExo" || action == "stopExo") {
                exoPlayerHelper.stopExoPlayer()
            }
            handleExoAction(meditationId, action!!)
        }
    }

    private val updateTimerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // "startTime" and "pauseTime" both show the timer with the broadcast's value.
            // "resetTime" hides it. Any other action is ignored.
            val action = intent.getStringExtra("timerAction")
            if (action == "startTime" || action == "pauseTime") {
                val timerMillis = intent.getLongExtra("timerInMillis", 0)
                val updatedSeconds = (timerMillis / 1000).toInt() % 60
                val updatedMinutes = (timerMillis / (1000 * 60) % 60).toInt()
                val updatedHours = (timerMillis / (1000 * 60 * 60) % 24).toInt()
                updateTimerText(updatedHours, updatedMinutes, updatedSeconds)
                setTimerVisibility(View.VISIBLE)
            } else if (action == "resetTime") setTimerVisibility(View.GONE)
        }

    }

    /**
     * The stop icon is hidden only when wallpaper, music, preview and meditation all count as not
     * playing. A source with no current item in the service counts as stopped.
     */
    private val globalStopIconStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val isWallpaperStopped = if (MusicPlayerService.currentWallpaper != null) MusicPlayerService.wallpaperState != "play" else true
            val isMusicStopped = if (MusicPlayerService.currentMusic != null) MusicPlayerService.musicState != "play" else true
            // The preview counts as playing only for broadcasts flagged fromExoPlayer with
            // globalAction "play". This screen's own broadcast has no such flag, so getBoolean
            // gives false here.
            val isExoPlayerStopped = if (intent.extras!!.getBoolean("fromExoPlayer")) intent.getStringExtra("globalAction") != "play" else true
            val isMeditationStopped = if (MusicPlayerService.currentMeditation != null) MusicPlayerService.meditationState != "play" else true
            if (isWallpaperStopped && isMusicStopped && isExoPlayerStopped && isMeditationStopped) {
                findViewById<ImageView>(R.id.imgGlobalStopIcon).visibility = View.GONE
                findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                // When everything has stopped, the service's meditation has its stored progress
                // reset to 0.
                MusicPlayerService.currentMeditation?.let { meditationItem -> database.meditationDao.insertMeditation(meditationItem.copy(progress = 0)) }
            } else findViewById<ImageView>(R.id.imgGlobalStopIcon).visibility = View.VISIBLE
        }
    }

    private val globalStopToggleFromNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getStringExtra("action")
            // "pause" and "stop" hide the icon and reset the progress. Any other action, including
            // a missing one, shows the icon.
            if (action == "pause" || action == "stop") {
                findViewById<ImageView>(R.id.imgGlobalStopIcon).visibility = View.GONE
                findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                MusicPlayerService.currentMeditation?.let { database.meditationDao.insertMeditation(it.copy(progress = 0)) }
            } else findViewById<ImageView>(R.id.imgGlobalStopIcon).visibility = View.VISIBLE
        }
    }

    private val rewardCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Acts only while a download is pending. It uses the broadcast's context for the
            // downloader, and skips the download if that context is null.
            pendingDownload?.let {
                playlistAdapter.updateDownloadState(it, "downloading")
                if (context != null) MediaDownloader(context).downloadMeditation(it)
            }
        }
    }

    /**
     * Looked up on each access. The cast throws until setupPlaylist has attached the adapter, so
     * everything reading this must run after onCreate.
     */
    val playlistAdapter: MeditationListAdapter
        get() = findViewById<RecyclerView>(R.id.meditationPlaylist).adapter as MeditationListAdapter

    fun getExoPlayerHelper(): ExoPlayerHelper = exoPlayerHelper

    fun getPendingDownload(): Meditations? {
        return pendingDownload
    }

    fun getCurrentMeditation(): Meditations {
        return currentMeditation
    }

    override fun setup() {
    }

    /**
     * The null-adapter check makes this run once per view hierarchy. Later calls do nothing.
     */
    fun setupPlaylist() {
        if (findViewById<RecyclerView>(R.id.meditationPlaylist).adapter == null) {
            val meditationAdapter = MeditationListAdapter(this).apply { setHasStableIds(true) }
            findViewById<RecyclerView>(R.id.meditationPlaylist).apply {
                adapter = meditationAdapter
                // Five items per row.
                layoutManager = GridLayoutManager(context, 5)
            }
            // The service's current meditation is matched by equals(). When it belongs to this
            // list, every other item is cleared and stored as not playing, not selected and not
            // buffering.
            if (meditationList.contains(MusicPlayerService.currentMeditation)) {
                for (i in 0 until meditationList.size) {
                    if (meditationList[i].meditationId != MusicPlayerService.currentMeditation?.meditationId) {
                        meditationList[i].isPlaying = false
                        meditationList[i].isSelected = false
                        meditationList[i].isBuffering = false
                        database.meditationDao.insertMeditation(meditationList[i].copy(isSelected = false, isPlaying = false, isBuffering = false))
                        updateItemButtons(meditationList[i])
                    }
                }
                if (MusicPlayerService.meditationState == "play") {
                    // The service's item is made current through onMeditationSelected, which also
                    // refreshes the header and buffering state.
                    val meditationItem = meditationList.firstOrNull { it == MusicPlayerService.currentMeditation }
                    meditationItem?.apply {
                        isPlaying = true
                        isSelected = true
                        isBuffering = false
                        findViewById<ProgressBar>(R.id.meditaionseekbar).apply { progress = meditationItem.progress }
                        findViewById<TextView>(R.id.txvMeditationName).text = name
                        database.meditationDao.insertMeditation(meditationItem.copy(isSelected = true, isPlaying = true, isBuffering = false))
                        onMeditationSelected(meditationItem)
                    }
                } else if (MusicPlayerService.meditationState == "pause" || MusicPlayerService.meditationState == "stop") {
                    // In pause or stop, the first item flagged playing is cleared in memory only,
                    // not in the DAO.
                    val meditationItem = meditationList.firstOrNull { it.isPlaying }
                    meditationItem?.isPlaying = false
                    if (MusicPlayerService.currentMeditation == null) for (index in 0 until meditationList.size) {
                        if (meditationList[index].isPlaying && MusicPlayerService.meditationState == "stop") {
                            meditationList[index].isPlaying = false
                            meditationList[index].isBuffering = false
                            meditationList[index].progress = 0
                            findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                            database.meditationDao.insertMeditation(meditationList[index])
                            updateItemButtons(meditationList[index])
                        }
                    }
                } else {
                    if (MusicPlayerService.currentMeditation == null) for (index in 0 until meditationList.size) {
                        if (meditationList[index].isPlaying) {
                            meditationList[index].isPlaying = false
                            meditationList[index].isBuffering = false
                            meditationList[index].progress = 0
                            findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                            database.meditationDao.insertMeditation(meditationList[index])
                            updateItemButtons(meditationList[index])
                        }
                    }
                }
            } else meditationList.forEach { meditationItem ->
                meditationItem.isPlaying = false
                meditationItem.isBuffering = false
                findViewById<ProgressBar>(R.id.meditaionseekbar).progress = 0
                database.meditationDao.insertMeditation(meditationItem.copy(isPlaying = false, isBuffering = false))
                updateItemButtons(meditationItem)
            }
            // The adapter receives the list only after all flags are reconciled, so its first
            // layout already reflects the service.
            playlistAdapter.replaceItems(meditationList)
        }
    }

    /**
     * Calls stopExoPlayer rather than a pause. openSubscription uses it.
     */
    fun pauseExoPlayer() {
        exoPlayerHelper.stopExoPlayer()
    }

    /**
     * Sets the single set of header buttons from the given item's flags, whichever item that is.
     * Buffering shows only the spinner. Playing shows pause. Otherwise play is shown.
     */
    private fun updateItemButtons(meditation: Meditations) {
        if (meditation.isBuffering) {
            findViewById<ProgressBar>(R.id.imgBufferMeditation).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.GONE
            findViewById<ImageView>(R.id.imgPauseMeditation).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.imgBufferMeditation).visibility = View.GONE
            if (meditation.isPlaying) {
                findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.GONE
                findViewById<ImageView>(R.id.imgPauseMeditation).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgPauseMeditation).visibility = View.GONE
            }
        }
    }

    /**
     * Makes the item the header item. It is marked playing only when it is the service's current
     * meditation and the service state is "play". Buffering mirrors downloadInProgress and is
     * stored before the buttons refresh.
     */
    override fun onMeditationSelected(item: Meditations) {
        currentMeditation = item
        if (currentMeditation.meditationId == MusicPlayerService.currentMeditation?.meditationId && MusicPlayerService.meditationState == "play") currentMeditation.isPlaying = true
        findViewById<TextView>(R.id.txvMeditationName).text = item.name
        findViewById<TextView>(R.id.txvMeditationTime).text = "${currentMeditation.time} minutes"
        // Passes the item's existing isSelected value. This method does not change that flag.
        playlistAdapter.selectMeditation(item.meditationId, item.isSelected)
        if (item.downloadInProgress) {
            item.apply {
                isBuffering = true
                RoomDbHelper.getDatabase().meditationDao.insertMeditation(item.copy(isBuffering = true))
            }
        } else {
            item.apply {
                isBuffering = false
                RoomDbHelper.getDatabase().meditationDao.insertMeditation(item.copy(isBuffering = false))
            }
        }
        updateItemButtons(item)
    }

    private fun setTimerVisibility(visibility: Int) {
        findViewById<TextView>(R.id.txvAppTimer).visibility = visibility
    }

    /**
     * Pads each part to two digits. With zero hours the text is minutes:seconds, so 4 min 7 s
     * reads "04:07". Otherwise it is hours:minutes, so 1 h 2 min 5 s reads "01:02" and the seconds
     * are dropped.
     */
    fun updateTimerText(hours: Int, minutes: Int, seconds: Int) {
        var hoursString = hours.toString()
        var minutesString = minutes.toString()
        var secondsString = seconds.toString()
        if (hours < 10) hoursString = "0$hours"
        if (minutes < 10) minutesString = "0$minutes"
        if (seconds < 10) secondsString = "0$seconds"
        if (hours == 0) {
            findViewById<TextView>(R.id.txvAppTimer).text = "$minutesString:$secondsString"
        } else {
            findViewById<TextView>(R.id.txvAppTimer).text = "$hoursString:$minutesString"
        }
    }

    /**
     * Adapter-side counterpart of meditationDownloadProgressReceiver. It sets only isBuffering,
     * not downloadInProgress. It updates the row by its position instead of by lookup.
     */
    override fun onDownloadStateChanged(item: Meditations, downloadState: String, position: Int) {
        if (currentMeditation == item) {
            if (downloadState == "downloading") {
                item.apply {
                    isBuffering = true
                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(item.copy(isBuffering = true))
                }
                findViewById<ProgressBar>(R.id.imgBufferMeditation).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.GONE
            } else {
                item.apply {
                    isBuffering = false
                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(item.copy(isBuffering = false))
                }
                findViewById<ProgressBar>(R.id.imgBufferMeditation).visibility = View.GONE
                findViewById<ImageView>(R.id.imgPlayMeditation).visibility = View.VISIBLE
            }
        }
        playlistAdapter.updateDownloadStateAt(item, downloadState, position)
    }

    /**
     * A click only refreshes the header buttons from the clicked item. Selection goes through
     * onMeditationSelected.
     */
    override fun onMeditationClick(meditation: Meditations) {
        updateItemButtons(meditation)
    }

    /**
     * Opens the subscription screen whatever the item or position.
     */
    override fun onMeditationProgress(item: Meditations, position: Int) {
        openSubscription()
    }

    /**
     * "playExo" prepares and plays the first matching item in the preview player, then stops
     * looking. "stopExo" stops the preview only if it is playing that id. "buffer" refreshes the
     * header buttons from the matching item.
     */
    private fun handleExoAction(meditationId: String?, action: String) {
        // Assigned only in the "playExo" branch, right before use.
        lateinit var meditationItem: Meditations
        for (index in 0 until meditationList.size) {
            if (meditationList[index].meditationId == meditationId && action == "playExo") {
                meditationItem = meditationList[index]
                exoPlayerHelper.stopExoPlayer()
                exoPlayerHelper.prepare(context = this@MeditationCourseActivity, mMeditation = meditationItem)
                exoPlayerHelper.play()
                updateItemButtons(meditationList[index])
                break
            } else if (meditationList[index].meditationId == meditationId && action == "stopExo") {
                exoPlayerHelper.stopIfPlaying(meditationId)
            }
            if (meditationList[index].meditationId == meditationId && action == "buffer") {
                updateItemButtons(meditationList[index])
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
    }
}
