/*
 * Hosts the dashboard's three fragments in one frame and switches between them by hiding and
 * showing. It keeps the custom toolbar (title, playlist icon, global stop icon, timer text) in
 * step with playback and timer state, and it loads the background image. Playback state arrives
 * through local broadcasts, which are registered in onCreate and unregistered in onDestroy; the
 * receivers read static state from MusicPlayerService and the intent extras. Tab and fragment
 * callbacks drive the toolbar and background changes, and every screen switch first sends
 * "stopExo" broadcasts. initToolbar must run before anything touches the lateinit globalStopIcon
 * or playlistIcon.
 */
package com.selmevel.rainonleaves.ui.dashboard

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.analytics.AnalyticsTracker
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.ui.background.BackgroundCallbacks
import com.selmevel.rainonleaves.ui.common.Marker
import com.selmevel.rainonleaves.callbacks.TitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.TimerPrefs
import com.selmevel.rainonleaves.preferences.removeAds
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.callbacks.DashboardTitleCallbacks
import com.selmevel.rainonleaves.ui.dashboard.rating.RatingPrompt
import com.selmevel.rainonleaves.ui.dashboard.tabs.DashboardTabFragment
import com.selmevel.rainonleaves.ui.dashboard.pager.ContentSource
import com.selmevel.rainonleaves.ui.dashboard.pager.DashboardTab
import com.selmevel.rainonleaves.ui.firebaseMusic.MusicPagerFragment
import com.selmevel.rainonleaves.ui.marketplace.MeditationCategoriesFragment
import com.selmevel.rainonleaves.ui.meditations.breathingExercise.BreathingExerciseActivity
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import com.yodo1.mas.Yodo1Mas
import com.yodo1.mas.error.Yodo1MasError
import com.yodo1.mas.event.Yodo1MasAdEvent
import me.cytelix.module.ad.AdTrait
import me.cytelix.module.ad.AdTraitImpl

class DashboardActivity : ROLActivity(), DashboardTitleCallbacks, TitleCallbacks, Marker,
    BackgroundCallbacks, AdTrait by AdTraitImpl() {

    /**
     * All three fragments are built once per activity object and added to the same frame by
     * setupFragments, which leaves only tabsFragment visible.
     */
    private val tabsFragment = DashboardTabFragment(this, this)
    private val musicFragment = MusicPagerFragment(this)
    private val meditationCategoriesFragment = MeditationCategoriesFragment.create()

    /**
     * These helpers are built lazily, on first use, so they are created after the activity is
     * attached rather than during field initialization.
     */
    private val ratingPrompt: RatingPrompt by lazy { RatingPrompt(this) }
    private val subscriptionRepository: SubscriptionPrefs by lazy { SubscriptionPrefs(this) }
    private val analyticsTracker: AnalyticsTracker by lazy { AnalyticsTracker(this) }
    /**
     * This is the fragment that the next showHomeFragment or showMusicFragment hides. Only
     * setupFragments and those two methods change it; the meditation, timer and settings screens
     * leave it as it is.
     */
    private var currentFragment: androidx.fragment.app.Fragment = tabsFragment
    /**
     * Set to true by showMusicFragment and to false by updateToolbarForCategory. The playlist
     * click handler reads it to toggle between the music and home fragments.
     */
    private var musicFragmentShown = false
    /**
     * Assigned only in updateDashboardTitleAndBackground, so updateToolbarForCategory checks
     * isInitialized before reading it.
     */
    lateinit var soundCategoryTitle: String
    private var backPressCount = 0
    private lateinit var playlistIcon: ImageView
    /**
     * Shown in ONLINE mode when soundCategoryTitle equals the local category name.
     */
    private var defaultToolbarTitle: String = ""
    lateinit var globalStopIcon: ImageView
    private var adEnabled = false

    /**
     * The last remote URL that loadBackground received on its non-default, non-meditation path.
     * updateBackground passes it back in to restore that image.
     */
    private var backgroundUrl: String? = null
    /**
     * Counts resetBackground calls from 0 to 3, then wraps back to 0.
     */
    private var adCounter = 0
    /**
     * Recorded by every loadBackground call and forwarded as extras by openSubscription.
     */
    private var localBackground: String? = null
    private var fromMeditation: Boolean = false

    /*************************************************
     *                Broadcast Receivers             *
     *************************************************/

    private val interstitialAdOnDownloadSound = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
        }
    }

    /**
     * Handles "updateTimer" broadcasts. Start and pause both redraw the remaining time, and reset
     * hides the timer text.
     */
    private val updateTimer = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action: String? = intent.getStringExtra("timerAction")

            when (action) {
                "startTime", "pauseTime" -> {
                    // A missing extra gives 0, which is drawn as "00:00".
                    val timeLeftInMillis: Long = intent.getLongExtra("timerInMillis", 0)
                    // For example, 3,725,000 ms gives 3725 s, so seconds = 5, minutes = 62 % 60 =
                    // 2 and hours = 1; updateTimerText(1, 2, 5) then shows "01:02". Hours wrap at
                    // 24.
                    val seconds = (timeLeftInMillis / 1000).toInt() % 60
                    val minute = (timeLeftInMillis / (1000 * 60) % 60).toInt()
                    val hour = (timeLeftInMillis / (1000 * 60 * 60) % 24).toInt()
                    updateTimerText(hour, minute, seconds)
                }
                "resetTime" -> setAppTimerVisibility(View.GONE)
            }
        }
    }

    private val globalStopToggleFromNotification = object : BroadcastReceiver() {
        // Only "pause" or "stop" hides the icon. Any other value, including a missing extra, shows
        // it.
        override fun onReceive(context: Context, intent: Intent) {
            val musicStatus = intent.getStringExtra("action")
            if (musicStatus == "pause" || musicStatus == "stop")
                setGlobalStopVisibility(View.GONE)
            else setGlobalStopVisibility(View.VISIBLE)
        }
    }

    /**
     * Handles "localReceiver" broadcasts. The icon is hidden only when wallpaper, music,
     * meditation and the player named in the intent are all stopped. A source counts as stopped
     * when the service has no current item for it or its state is anything other than "play".
     */
    private val globalStopIconState = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val wallpaperStopped =
                if (MusicPlayerService.currentWallpaper == null) true else MusicPlayerService.wallpaperState != "play"

            val musicStopped =
                if (MusicPlayerService.currentMusic == null) true else MusicPlayerService.musicState != "play"

            val meditationStopped =
                if (MusicPlayerService.currentMeditation == null) true else MusicPlayerService.meditationState != "play"

            // Every "localReceiver" broadcast must carry extras, or the !! throws. The broadcasts
            // this activity sends itself have no "fromExoPlayer" key, so getBoolean returns false
            // for them.
            val exoPlayer = intent.extras!!.getBoolean("fromExoPlayer")

            val exoPlayerStateStopped =
                if (exoPlayer) intent.getStringExtra("globalAction") != "play" else true

            if (wallpaperStopped && musicStopped && exoPlayerStateStopped && meditationStopped) {
                globalStopIcon.visibility = View.GONE
            } else {
                globalStopIcon.visibility = View.VISIBLE
            }
        }
    }

    /*************************************************
     *                 Lifecycle Methods             *
     *************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null discards the saved state, so the fragment manager restores no earlier
        // fragments and the adds in setupFragments do not stack on restored copies.
        super.onCreate(null)

        initAds()
        // The interstitial listener is attached right after the SDK init call.
        Yodo1Mas.getInstance().setInterstitialListener(InterstitialAdListener())

        registerReceivers()

        setContentView(R.layout.activity_dashboard)
        // Runs before setupFragments. On an EXIT intent the process is killed here, so none of the
        // later steps run.
        handleExitIntent()
        setupFragments()
        // Assigns the lateinit icons. It must come before setPlaylistClick and
        // setGlobalStopClickListener, which attach listeners to them.
        initToolbar()
        initPlaceholder()
        ratingPrompt.maybeShowRatingDialog()
        // Starts in music-list mode, where the playlist icon toggles the music fragment.
        setPlaylistClick(false)
        setGlobalStopClickListener()
    }

    override fun onStart() {
        super.onStart()

        // Clears the saved flag in TimerPrefs on every start.
        TimerPrefs(this@DashboardActivity).setTimerPrefsSaved(false)
    }

    override fun onDestroy() {
        // Receivers are removed before super.onDestroy, matching the four registrations in
        // registerReceivers.
        unregisterReceivers()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 comes from openSubscription and from the exceed-limit dialog. On return,
        // an interstitial is shown only if the device is online and ads are not removed;
        // resultCode is not checked.
        if (requestCode == 1) {
            if (NetworkUtils.isOnline(this)) {
                // if remove ads is false
                if (!subscriptionRepository.removeAds) {
                    Yodo1Mas.getInstance().showInterstitialAd(this)
                }

            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 1) {
            // PERMISSION_GRANTED is 0 and a denial is -1, so the sum of the first two results is 0
            // only when both were granted.
            if (grantResults.isEmpty() || grantResults[0] + grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                for (permission in permissions) {
                    // A toast is shown for each permission that is still not granted and whose
                    // rationale should not be shown. This is the case where the user can only
                    // grant it from the app settings.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        if (ContextCompat.checkSelfPermission(
                                this,
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            Toast.makeText(
                                this,
                                "Grant Permissions from App Settings",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The first press shows a toast and resets the count after 7000 ms. A second press within
        // that window finishes the activity. resetBackPressCount also resets it.
        backPressCount += 1
        if (backPressCount == 1) {
            val toast = Toast.makeText(this, getString(R.string.close_app), Toast.LENGTH_SHORT)
            toast.show()

            val handler = Handler()
            // The runnable restores the count to 0 after 7000 ms, so a press after that window
            // counts as a first press again.
            handler.postDelayed(Runnable { setBackPressCount(0) }, 7000)
        }

        if (backPressCount == 2) {
            finish()
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * Each action string pairs with one receiver. unregisterReceivers must remove the same four
     * receivers.
     */
    private fun registerReceivers() {
        val localService = LocalBroadcastManager.getInstance(this)
        localService.registerReceiver(globalStopToggleFromNotification, IntentFilter("globalStopButtonState"))
        localService.registerReceiver(globalStopIconState, IntentFilter("localReceiver"))
        localService.registerReceiver(updateTimer, IntentFilter("updateTimer"))
        localService.registerReceiver(interstitialAdOnDownloadSound, IntentFilter("downloadSoundCount"))
    }

    private fun unregisterReceivers() {
        val localService = LocalBroadcastManager.getInstance(this)
        localService.unregisterReceiver(globalStopToggleFromNotification)
        localService.unregisterReceiver(globalStopIconState)
        localService.unregisterReceiver(updateTimer)
        localService.unregisterReceiver(interstitialAdOnDownloadSound)
    }

    private fun initToolbar() {
        // Replaces the action bar content with the custom toolbar layout. The icons and the title
        // view are looked up in that layout.
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.template_toolbar)
        }

        globalStopIcon = findViewById(R.id.img_pause_sound)
        playlistIcon = findViewById(R.id.imageView_templateToolbar_imgMusicPlaylist)
    }

    /**
     * Handles an EXIT extra. It writes the current wallpaper and music back with isPlaying =
     * false, finishes the activity and ends the process.
     */
    private fun handleExitIntent() {
        val destroy: Boolean = intent.getBooleanExtra("EXIT", false)
        if (destroy) {
            val wallpapers = MusicPlayerService.currentWallpaper
            // The wallpaper copy is written through insertWallpaper and the music copy through
            // updateMusic.
            wallpapers?.copy(isPlaying = false)?.let { database.wallpaperDao.insertWallpaper(it) }

            val musics = MusicPlayerService.currentMusic
            musics?.copy(isPlaying = false)?.let { database.musicDao.updateMusic(it) }

            finish()
            // Killing the process returns nowhere, so the caller in onCreate never reaches
            // setupFragments.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun stopAllMedia() {
        // The icon is hidden at once instead of waiting for the "localReceiver" broadcast below to
        // reach globalStopIconState.
        globalStopIcon.visibility = View.GONE

        val wallpapers = MusicPlayerService.currentWallpaper
        // Playing flags are cleared in the database first. The service getters still
        // return the same items afterwards, and those items are used for the stop request and the
        // ids below.
        wallpapers?.copy(isPlaying = false)?.let { database.wallpaperDao.insertWallpaper(it) }

        val musics = MusicPlayerService.currentMusic
        musics?.copy(isPlaying = false)?.let { database.musicDao.updateMusic(it) }

        val meditations = MusicPlayerService.currentMeditation
        meditations?.copy(isPlaying = false)?.let { database.meditationDao.insertMeditation(it) }

        val intent = Intent(this, MusicPlayerService::class.java).apply {
            // A single STOP_MEDIA request with category BOTH carries all three current items, so
            // the service receives one stop command for everything.
            putExtra(
                "mediaActionModel", MediaActionModel(
                    categoryActions = MediaCategory.BOTH,
                    mediaAction = MediaAction.STOP_MEDIA,
                    music = MusicPlayerService.currentMusic,
                    wallpapers = MusicPlayerService.currentWallpaper,
                    meditation = MusicPlayerService.currentMeditation,
                    reloadItem = false
                )
            )
        }

        val wallpapersId = MusicPlayerService.currentWallpaper?.wallpapersId

        // On Android 8.0 and later a service started this way must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
        bindToService(intent)



        // One stop broadcast goes out per media kind, each with the item's id and a "stop" action.
        // The "localReceiver" one also reaches this activity's globalStopIconState, which
        // recomputes the icon from the service state.
        Intent("localReceiver").also {
            it.putExtra("wallpaperId", wallpapersId)
            it.putExtra("action", "stop")
            it.putExtra("globalAction", "stop")
            it.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(this@DashboardActivity).sendBroadcast(it)
        }



        val musicID = MusicPlayerService.currentMusic?.categoryId



        Intent("localMusicBroadcast").also {
            it.putExtra("musicId", musicID)
            it.putExtra("action", "stop")
            it.putExtra("globalAction", "stop")
            it.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(this@DashboardActivity).sendBroadcast(it)
        }


        val meditationId = MusicPlayerService.currentMeditation?.meditationId

        Intent("localMeditationBroadcast").also {
            it.putExtra("meditationId", meditationId)
            it.putExtra("action", "stop")
            it.putExtra("globalAction", "stop")
            it.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(this@DashboardActivity).sendBroadcast(it)
        }
    }

    private fun setGlobalStopClickListener() {
        globalStopIcon.setOnClickListener {
            stopAllMedia()
        }


    }

    /**
     * Three separate transactions add the meditation and music fragments hidden and the tabs
     * fragment shown. Switching later only hides and shows these instances, so each one keeps its
     * views.
     */
    private fun setupFragments() {
        supportFragmentManager.beginTransaction().apply {
            add(R.id.frameLayout_dashboardActivity_fragmentFrame, meditationCategoriesFragment)
            hide(meditationCategoriesFragment)
            commit()
        }

        supportFragmentManager.beginTransaction().apply {
            add(R.id.frameLayout_dashboardActivity_fragmentFrame, musicFragment)
            hide(musicFragment)
            commit()
        }

        supportFragmentManager.beginTransaction().apply {
            add(R.id.frameLayout_dashboardActivity_fragmentFrame, tabsFragment)
            show(tabsFragment)
            commit()
        }

        currentFragment = tabsFragment
    }

    private fun initAds() {
        Yodo1Mas.getInstance().init(this, "YOUR_MAS_APP_KEY", MasInitListener())
    }

    private class MasInitListener : Yodo1Mas.InitListener {
        /**
         * Both init outcomes are only logged; nothing else waits on them.
         */
        override fun onMasInitSuccessful() {
            Log.i("MasStatus", "MasStatusPass")
        }

        override fun onMasInitFailed(error: Yodo1MasError) {
            Log.i("MasStatus", "MasStatusFail $error")
        }
    }

    private class InterstitialAdListener : Yodo1Mas.InterstitialListener {

        override fun onAdOpened(event: Yodo1MasAdEvent) {}
        override fun onAdError(event: Yodo1MasAdEvent, error: Yodo1MasError) {}
        override fun onAdClosed(event: Yodo1MasAdEvent) {}

    }

    private fun initPlaceholder() {
    }

    /**
     * Hides whatever fragment is current and shows the tabs. Passing null to
     * updateToolbarForCategory takes its non-ONLINE branch, so the title becomes the local
     * category name.
     */
    private fun showHomeFragment() {
        sendStopExoBroadcasts()
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            hide(currentFragment)
            show(tabsFragment)
            commit()
        }
        currentFragment = tabsFragment
        updateToolbarForCategory(null)
    }

    /**
     * Switches to the music fragment. It turns the playlist icon into a home icon and sets
     * musicFragmentShown, which the playlist click handler reads to switch back.
     */
    private fun showMusicFragment() {
        sendStopExoBroadcasts()
        findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
            getString(R.string.TOOLBAR_TITLE_MUSIC_FRAGMENT)
        playlistIcon.visibility = View.VISIBLE
        playlistIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_home_page))
        musicFragmentShown = true
        setAppTimerVisibility(View.GONE)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            hide(currentFragment)
            show(musicFragment)
            commit()
        }
        currentFragment = musicFragment
    }

    /**
     * Changes only the toolbar, not the visible fragment. The timer text stays visible only while
     * the service timer is started or paused.
     */
    private fun showMeditationScreen() {
        sendStopExoBroadcasts()
        findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
            resources.getString(R.string.meditate)
        playlistIcon.visibility = View.VISIBLE

        if (MusicPlayerService.timerState == "startTime" || MusicPlayerService.timerState == "pauseTime")
            setAppTimerVisibility(View.VISIBLE)
        else
            setAppTimerVisibility(View.GONE)

    }

    /**
     * Timer and settings screens hide both the playlist icon and the timer text.
     */
    private fun showTimerScreen() {
        sendStopExoBroadcasts()
        val title = findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar)
        title.text = resources.getString(R.string.timer)
        playlistIcon.visibility = View.GONE
        setAppTimerVisibility(View.GONE)
    }

    private fun showSettingsScreen() {
        sendStopExoBroadcasts()
        val title = findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar)
        title.text = resources.getString(R.string.settings)
        playlistIcon.visibility = View.GONE
        setAppTimerVisibility(View.GONE)
    }

    override fun setup() {
    }

    fun isMusicFragmentShown(): Boolean {
        return musicFragmentShown
    }


    /**
     * Uses request code 1, so returning from the subscription screen goes through
     * onActivityResult's interstitial check. The extras carry the background state recorded by
     * loadBackground.
     */
    fun openSubscription() {
        sendStopExoBroadcasts()
        val intent = Intent(this, SubscriptionActivity::class.java)
        intent.putExtra("local_background", localBackground)
        intent.putExtra("fromMeditation", fromMeditation)
        startActivityForResult(intent, 1)
    }

    /**
     * The dialog must be non-null, because onClick dereferences it with !!.
     */
    class DismissClickListener internal constructor(private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog!!.dismiss()
        }
    }

    /**
     * Nothing is shown below API 21. The subscribe button also uses request code 1 but sends no
     * background extras.
     */
    fun showExceedLimitDialog() {
        val dialog = Dialog(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP /*21*/) {
            dialog.setCancelable(true)
            dialog.setContentView(R.layout.dialog_exceed_limit)
            var btnAvailSubs = dialog.findViewById(R.id.btnAvailSubs) as Button
            var imgCross = dialog.findViewById(R.id.imgCancel) as ImageView
            btnAvailSubs.setOnClickListener {
                val intent = Intent(this, SubscriptionActivity::class.java)
                startActivityForResult(intent, 1)
                dialog.dismiss()
            }
            imgCross.setOnClickListener(DismissClickListener(dialog))
            dialog.show()
        }
    }

    /**
     * Sends "stopExo" only on the "localReceiver" and "localMusicBroadcast" channels. The first of
     * these also reaches this activity's globalStopIconState.
     */
    fun sendStopExoBroadcasts() {
        Intent("localReceiver").also {
            it.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }

        Intent("localMusicBroadcast").also {
            it.putExtra("stopExo", "stopExo")
            LocalBroadcastManager.getInstance(this).sendBroadcast(it)
        }
    }

    /*************************************************
     *                  Exposed Methods              *
     *************************************************/

    fun setCategoryTitle(title: String) {
    }

    fun setSoundPlaying(playing: Boolean) {
    }

    fun setMeditationPlaying(playing: Boolean) {
    }

    fun setDefaultToolbarTitle(title: String) {
        // Read by updateToolbarForCategory in ONLINE mode.
        this.defaultToolbarTitle = title
    }

    fun setBackPressCount(count: Int) {
        // Called by the delayed runnable in onBackPressed with 0.
        this.backPressCount = count
    }

    private fun setAppTimerVisibility(state: Int) {
        // The timer view is looked up in the custom toolbar on each call, so initToolbar must have
        // run.
        val txtTimer: TextView = findViewById(R.id.etxtView_templateToolbar_appTimer)
        txtTimer.visibility = state
    }

    fun logSoundSelection(states: String, audioId: String, audioName: String) {
        // Forwards the three strings unchanged to the analytics tracker.
        analyticsTracker.logSoundSelection(
            states,
            audioId,
            audioName
        )
    }

    override fun resetBackPressCount() {
        backPressCount = 0
    }

    override fun resetBackground() {
        // For example, calls 1 and 2 leave the counter at 1 and 2. Call 3 reaches 3, shows an
        // interstitial only if adEnabled, and resets the counter to 0.
        adCounter += 1
        if (adCounter == 3) {
            if (adEnabled) {
                Yodo1Mas.getInstance().showInterstitialAd(this)
            }
            adCounter = 0
        }
    }


    fun setGlobalStopVisibility(state: Int) {
        this.globalStopIcon.visibility = state
    }

    fun loadBackground(url: String? = null, fromMeditation: Boolean = false, showDefault: Boolean = false) {
        this.localBackground = url
        this.fromMeditation = fromMeditation
        // Precedence is showDefault first, then fromMeditation, then a null url (home image), and
        // finally the remote url. localBackground and fromMeditation are recorded in every case,
        // because openSubscription forwards them.
        if (showDefault) {
            Glide.with(this).load(R.drawable.img_home).into(findViewById<ImageView>(R.id.imageView_dashboard_background))
        } else {
            if (fromMeditation) {
                Glide.with(this).load(R.drawable.img_meditation).into(findViewById<ImageView>(R.id.imageView_dashboard_background))
            } else {
                // backgroundUrl changes only on this branch. After a default or meditation image,
                // updateBackground can therefore restore the last remote URL.
                backgroundUrl = url
                if (backgroundUrl == null) {
                    Glide.with(this).load(R.drawable.img_home).into(findViewById<ImageView>(R.id.imageView_dashboard_background))
                } else {
                    // The URL is used as the cache signature, and both source and transformed
                    // images are kept on disk. A black placeholder shows during loading and after
                    // a failed load.
                    Glide
                        .with(this)
                        .load(url)
                        .apply(RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(ObjectKey(backgroundUrl!!))
                        )
                        .placeholder(R.color.black)
                        .error(R.color.black)
                        .into(findViewById<ImageView>(R.id.imageView_dashboard_background))
                }
            }
        }
    }

    /**
     * In ONLINE mode the title depends on soundCategoryTitle: equal to the local category name
     * gives defaultToolbarTitle, any other value is shown as is, and an unset title leaves the
     * toolbar text alone. LOCAL or null always shows the local category name. Every path then
     * restores music-list mode for the playlist icon and the timer visibility.
     */
    private fun updateToolbarForCategory(category: ContentSource?) {
        if (category == ContentSource.ONLINE) {
            if (this::soundCategoryTitle.isInitialized) {
                if (this.soundCategoryTitle == resources.getString(R.string.local_category_name)) {
                    findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
                        defaultToolbarTitle
                } else {
                    findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
                        soundCategoryTitle
                }
            }
        } else {
            findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
                resources.getString(R.string.local_category_name)
        }

        musicFragmentShown = false
        playlistIcon.setImageDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.ic_toolbar_music_list
            )
        )
        playlistIcon.visibility = View.VISIBLE
        if (MusicPlayerService.timerState == "startTime" || MusicPlayerService.timerState == "pauseTime") {
            setAppTimerVisibility(View.VISIBLE)
        } else {
            setAppTimerVisibility(View.GONE)
        }
    }

    override fun setBackgroundTheme(tabType: DashboardTab) {
        // SOUND and MARKETPLACE re-enter the tab toolbar state. Meditation, timer and settings
        // change only the toolbar.
        when (tabType) {
            DashboardTab.SOUND -> updateToolbarForCategory(ContentSource.LOCAL)
            DashboardTab.MARKETPLACE -> updateToolbarForCategory(ContentSource.ONLINE)
            DashboardTab.MEDITATION -> showMeditationScreen()
            DashboardTab.TIMER -> showTimerScreen()
            DashboardTab.SETTINGS -> showSettingsScreen()
            else -> {
            }
        }
    }

    /**
     * Loads the default, meditation or last remote background and sets the playlist icon to match.
     * It also rebinds the playlist click. Only the meditation case makes the icon open the
     * breathing exercise.
     */
    override fun updateBackground(fromMeditation: Boolean, showDefault: Boolean) {
        if (showDefault) {
            loadBackground(fromMeditation = fromMeditation, showDefault = true)
            playlistIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_toolbar_music_list
                )
            )
            setPlaylistClick(false)
        } else {
            if (fromMeditation) {
                loadBackground(fromMeditation = fromMeditation, showDefault = false)

                playlistIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_toolbar_machine
                    )
                )
                setPlaylistClick(fromMeditation)

            } else {
                // Passing the stored backgroundUrl reloads the last remote image, or the home
                // image when it is null.
                loadBackground(backgroundUrl, fromMeditation = false, showDefault = false)
                playlistIcon.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.ic_toolbar_music_list
                    )
                )

                setPlaylistClick(false)
            }
        }
    }

    fun stopAndOpenSubscription(wallpaper: Wallpapers?, music: Musics?, page: Int) {
        sendStopExoBroadcasts()
        openSubscription()
    }

    private fun setPlaylistClick(fromMeditation: Boolean) {
        // fromMeditation is captured when the listener is attached, so a later mode change needs
        // another setPlaylistClick call.
        playlistIcon.setOnClickListener {
            if (fromMeditation) {
                val intent = Intent(this, BreathingExerciseActivity::class.java)
                startActivity(intent)
            } else {
                // Opening the music fragment also shows an interstitial unless ads are removed.
                // Going back to home shows none.
                if (!isMusicFragmentShown()) {
                    showMusicFragment()
                    if (!subscriptionRepository.removeAds) {
                        Yodo1Mas.getInstance().showInterstitialAd(this)
                    }

                } else {
                    if (isMusicFragmentShown()) {
                        showHomeFragment()
                    }
                }
            }
        }
    }

    override fun updateDashboardTitleAndBackground(
        dashboardTitle: String,
        backgroundUrl: String?,
        fromMeditation: Boolean
    ) {
        // The title is stored so that updateToolbarForCategory can show it later in ONLINE mode.
        // Passing the URL here also records it as backgroundUrl when fromMeditation is false.
        soundCategoryTitle = dashboardTitle
        findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text =
            dashboardTitle
        loadBackground(url = backgroundUrl, fromMeditation = fromMeditation, showDefault = false)
    }

    /*************************************************
     *             Custom Business Methods           *
     *************************************************/

    fun updateTimerText(hour: Int, minute: Int, second: Int) {
        // Each field is padded to two digits, so 5 becomes "05".
        val h = if (hour < 10) "0$hour" else "$hour"
        val m = if (minute < 10) "0$minute" else "$minute"
        val s = if (second < 10) "0$second" else "$second"

        // Under an hour it shows minutes and seconds, so 0 h 5 m 9 s gives "05:09". From one hour
        // up it shows hours and minutes and drops the seconds, so 1 h 2 m 5 s gives "01:02".
        if (hour == 0) {
            findViewById<TextView>(R.id.etxtView_templateToolbar_appTimer).text = "$m:$s"
        } else {
            findViewById<TextView>(R.id.etxtView_templateToolbar_appTimer).text = "$h:$m"
        }
    }
}
