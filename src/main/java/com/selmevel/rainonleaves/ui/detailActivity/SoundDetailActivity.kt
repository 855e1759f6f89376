/*
 * Shows one sound's wallpaper full screen with controls to play or stop the sound, change its
 * volume, watch the sleep timer and set the image as the device wallpaper. The Wallpapers record
 * comes in through the launching intent. Each change is sent to MusicPlayerService as an intent,
 * saved through wallpaperDao, and returned to the caller as local broadcasts when the screen
 * closes. A Handler runs fadeRunnable seven seconds after the last touch to hide the controls, so
 * createFadeRunnable must run before the first scheduleFadeOut. Two local receivers keep the play
 * icon and the timer in step with the service from onCreate until onDestroy.
 */
package com.selmevel.rainonleaves.ui.detailActivity

import android.app.Activity
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.selmevel.rainonleaves.broadcast.dismissBannerAd
import com.selmevel.rainonleaves.broadcast.showBannerAd
import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.preferences.TimerPrefs
import com.selmevel.rainonleaves.preferences.removeAds
import com.selmevel.rainonleaves.preferences.isSubsPaused
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.colors.PaletteHelper
import com.relaxsoul.oceansounds.R
import com.yodo1.mas.Yodo1Mas

import java.io.IOException

import kotlinx.android.synthetic.main.activity_sound_detail.*

import me.cytelix.module.ad.AdTrait
import me.cytelix.module.ad.AdTraitImpl

class SoundDetailActivity : ROLActivity(),AdTrait by AdTraitImpl() {

    private val initialTime: Long = 0
    /**
     * List position of this sound; it is only passed back in the close broadcast.
     */
    private var wallpaperPosition: Int = 0
    /**
     * Replaced in readIntentExtras; its isPlaying and seekbarProgress are edited in place as the
     * user acts and are the state reported back on close.
     */
    var wallpaper: Wallpapers = Wallpapers()
    /**
     * Either "play" or "stop"; it mirrors the last known playback state and is sent back as the
     * "action" extra in closeWithResult.
     */
    internal var action = ""
    private var timeWhenPaused: Long = initialTime
    /**
     * Created on the main thread, so its looper is the main one and posted runnables can touch
     * views.
     */
    private val handler = Handler()
    private var fadeRunnable: Runnable? = null
    private val paletteHelper = PaletteHelper()
    /**
     * Lazy, so the preferences are only opened when onResume first reads them.
     */
    private val subscriptionPrefs by lazy {
        SubscriptionPrefs(this)
    }

    override fun setup() = Unit
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
    /**
     * Handles "updateTimer" broadcasts; only the "startTime" action is acted on, and any other
     * action leaves the display as it is.
     */
    private val timerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val timerAction = intent.getStringExtra("timerAction")
            if (timerAction == "startTime"){
                val timer = intent.getLongExtra("timerInMillis",0)

                // Splits the remaining milliseconds into clock parts; for 3,725,000 ms this gives
                // sec 3725 % 60 = 5, min 62 % 60 = 2 and hr 1. Hours wrap at 24 because of the %
                // 24.
                val sec = (timer / 1000).toInt() % 60
                val min = (timer / (1000 * 60) % 60).toInt()
                val hr = (timer / (1000 * 60 * 60) % 24).toInt()

                updateTimerText(hr,min,sec)

            }
        }
    }
    /**
     * Handles "localReceiver" broadcasts. On "play" it only redraws the icon from
     * wallpaper.isPlaying without changing that flag, while "pause" and "stop" also clear
     * isPlaying. Broadcasts that carry "globalAction" without "action", like those from
     * togglePlayback, match neither branch.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null && intent != null)
            {
                val action = intent.getStringExtra("action")
                if (action=="play")
                {
                    this@SoundDetailActivity.action="play"
                    if (wallpaper.isPlaying)
                    {
                        val drawable = context.resources.getDrawable(R.drawable.pause_ic)
                        imageView_soundDetailActivity_playPauseSound.setImageDrawable(drawable)
                    }
                    else
                    {
                        imageView_soundDetailActivity_playPauseSound.setImageDrawable(context.resources.getDrawable(R.drawable.play_ic))
                    }

                }else if (action=="pause" || action=="stop"){
                    this@SoundDetailActivity.action="stop"
                    wallpaper.isPlaying = false
                    imageView_soundDetailActivity_playPauseSound.setImageDrawable(context.resources.getDrawable(R.drawable.play_ic))
                }
            }
        }

    }

    /**
     * Swaps the sound name for the volume slider and back; a visibility other than VISIBLE or GONE
     * matches neither branch and nothing changes.
     */
    private fun toggleVolumeSeekbar() {
        if (activitySound_soundSeekbar.visibility == View.VISIBLE) {
            activitySound_soundSeekbar.visibility = View.GONE
            textView_soundDetailActivity_soundName.visibility= View.VISIBLE
        } else if (activitySound_soundSeekbar.visibility == View.GONE) {
            textView_soundDetailActivity_soundName.visibility= View.GONE
            activitySound_soundSeekbar.visibility = View.VISIBLE
            // Starts the slider at the stored volume, so the slider and the service agree when it
            // opens.
            activitySound_soundSeekbar.progress = wallpaper.seekbarProgress
            // One intent is reused for every move; putExtra overwrites the same keys each time, so
            // only the latest volume is sent.
            val serviceIntent = Intent(this, MusicPlayerService::class.java)
            activitySound_soundSeekbar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only changes made by the user are sent on. The programmatic progress set on
                    // show has fromUser == false and is ignored.
                    if (fromUser) {
                        // Each drag step restarts the seven second fade countdown, so the controls
                        // stay up while the user is dragging.
                        scheduleFadeOut()
                        serviceIntent.action = "updateVolume"
                        serviceIntent.putExtra("wallpaperId", wallpaper.wallpapersId)
                        serviceIntent.putExtra("updateSoundVolume", progress)
                        wallpaper.seekbarProgress = progress
                        // Updates the in-memory record and the database row so the volume survives
                        // leaving the screen and is the level used on the next play.
                        database.wallpaperDao.insertWallpaper(wallpaper.copy(seekbarProgress = progress))
                        startService(serviceIntent)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })
        }
    }

    /**
     * Closing goes through closeWithResult, which broadcasts the state and then calls finish
     * itself, so super is never called here.
     */
    override fun onBackPressed() {
        closeWithResult()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes registerReceivers; the two calls must stay paired or the manager keeps references
        // to this activity.
        unregisterReceivers()
    }

    /**
     * Builds the runnable that scheduleFadeOut posts. It fades the overlay over 500 ms; only when
     * that animation ends are the settings, back arrow and slider hidden, the name shown, the
     * set-wallpaper button faded in and the tinted overlay cleared.
     */
    private fun createFadeRunnable() {
        fadeRunnable = Runnable {
            val fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out)
            fadeOut.duration = 500
            activitySound_fadedWallpaper.startAnimation(fadeOut)
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    linearLayout_soundDetailActivity_linLayoutSettingTexts.visibility =
                            View.INVISIBLE

                    imageView_soundDetailActivity_imgBackArrow.visibility = View.INVISIBLE
                    textView_soundDetailActivity_soundName.visibility= View.VISIBLE
                    activitySound_soundSeekbar.visibility= View.GONE
                    showSetWallpaperButton()
                    clearFadedBackground()
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
        }

    }

    /**
     * The steps run in order: readIntentExtras must come first because the name, image and icon
     * all read wallpaper, and createFadeRunnable must come before scheduleFadeOut, which
     * dereferences fadeRunnable with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_detail)

        val subscriptionPrefs = SubscriptionPrefs(this)



        readIntentExtras()
        setupSoundName()
        setClickListeners()
        updateTimerDisplay()
        registerReceivers()
        loadWallpaperImage()
        createFadeRunnable()
        scheduleFadeOut()
    }

    /**
     * Shows the timer when the sound first opens. A "resetTime" or empty timerState means no timer
     * is running, so the timer views are hidden. A "pauseTime" state shows the remaining time
     * saved in TimerPrefs, or zero if none was saved. Any other state leaves the display for
     * timerReceiver to fill.
     */
    private fun updateTimerDisplay() {
        if (MusicPlayerService.timerState == "resetTime" || MusicPlayerService.timerState == ""){
            textView_playedMusicDetailTimer_textViewTimerString.visibility=View.GONE
            textView_playedMusicDetailTimer_textViewTimerCountDisplayHours.visibility=View.GONE
            textView_playedMusicDetailTimer_textViewTimerCountDownTimerSeperator.visibility=View.GONE
            textView_playedMusicDetailTimer_textViewTimerCountDisplayMinutes.visibility=View.GONE
        }else if (MusicPlayerService.timerState == "pauseTime"){
            timeWhenPaused=TimerPrefs(this).getTimeWhenPaused(0)

            val sec = (timeWhenPaused / 1000).toInt() % 60
            val min = (timeWhenPaused / (1000 * 60) % 60).toInt()
            val hr = (timeWhenPaused / (1000 * 60 * 60) % 24).toInt()



            updateTimerText(hr,min,sec)

        }
    }

    /**
     * Two fields show either hours:minutes or minutes:seconds, each padded to two digits. For hr
     * 1, min 2, sec 5 they read "01" and "02". For hr 0, min 2, sec 5 they read "02" and "05", and
     * seconds show only then.
     */
    private fun updateTimerText(hr: Int, min: Int, sec: Int) {
        val hourStr = if (hr < 10) "0$hr" else "$hr"
        val minuteStr = if (min < 10) "0$min" else "$min"
        val secondStr = if (sec < 10) "0$sec" else "$sec"

        textView_playedMusicDetailTimer_textViewTimerCountDisplayHours?.text = hourStr
        textView_playedMusicDetailTimer_textViewTimerCountDisplayMinutes?.text = minuteStr


        // Under an hour the two fields show minutes and seconds instead
        if (hr == 0){
            textView_playedMusicDetailTimer_textViewTimerCountDisplayHours?.text = minuteStr
            textView_playedMusicDetailTimer_textViewTimerCountDisplayMinutes?.text = secondStr
        }
    }
    /**
     * Loads the wallpaper with Glide, center-cropped with crossfade and a placeholder colour that
     * is also used on error.
     */
    private fun loadWallpaperImage() {

        // Content of type LOCAL names its drawable by wallpapersId. The resource id is used as the
        // cache signature, so each drawable has its own cache entry.
        if (wallpaper.type==ContentType.LOCAL.name){

            val resourceId = resources.getIdentifier(wallpaper.wallpapersId, "drawable", packageName)
            val resource: Drawable? = ContextCompat.getDrawable(this, resourceId)

            val requestOptions = RequestOptions()
            requestOptions.centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
            val option: RequestOptions = requestOptions.signature(ObjectKey(resourceId))

            val thumbnail = Glide.with(this)
                .load(resource)
                .apply(option)
            thumbnail.transition(DrawableTransitionOptions.withCrossFade())
            thumbnail.placeholder(R.color.wallpaperPlaceHolder).error(R.color.wallpaperPlaceHolder)
                .into(imageView_soundDetailActivity_imageWallpaper)
        }else{
            // Downloaded content loads from localPathWallpaper. The per-density image size is the
            // cache signature, so a different size gives a separate cache entry. A null or empty
            // path requests no image at all.
            if (wallpaper.localPathWallpaper != null && wallpaper.localPathWallpaper!= ""){
                val imgSize = wallpaper.imagePerDPI(this)
                val requestOptions = RequestOptions()
                requestOptions.centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                val option: RequestOptions = requestOptions.signature(ObjectKey(imgSize))

                val thumbnail = Glide.with(this)
                    .load(wallpaper.localPathWallpaper)
                    .apply(option)
                thumbnail.transition(DrawableTransitionOptions.withCrossFade())
                thumbnail.placeholder(R.color.wallpaperPlaceHolder).error(R.color.wallpaperPlaceHolder)
                    .into(imageView_soundDetailActivity_imageWallpaper)
                    try {
                        val drawable: Bitmap = BitmapFactory.decodeResource(resources, wallpaper.localPathWallpaper!!.toInt())


                    } catch (e: NumberFormatException) {
                        val bitmap: Bitmap = BitmapFactory.decodeFile(wallpaper.localPathWallpaper)

                    }
            }
        }
    }





    /**
     * Shows the settings, back arrow and name over a tint made from the image's dominant colour at
     * 0.25 alpha, then restarts the fade countdown.
     */
    private fun showSettingTexts() {
        linearLayout_soundDetailActivity_linLayoutSettingTexts.visibility = View.VISIBLE


        imageView_soundDetailActivity_imgBackArrow.visibility = View.VISIBLE
        textView_soundDetailActivity_soundName.visibility= View.VISIBLE



        val dominantColor = paletteHelper
            .getDominantColorWithAlpha(BitmapFactory.decodeFile(wallpaper.localPathWallpaper), 0.25f)
        activitySound_fadedWallpaper.setBackgroundColor(dominantColor)
        scheduleFadeOut()
    }

    /**
     * Both receivers use the app-local broadcast manager, so only broadcasts sent inside this
     * process with the actions "localReceiver" and "updateTimer" reach them.
     */
    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(this@SoundDetailActivity)
            .registerReceiver(actionReceiver, IntentFilter("localReceiver"))
        LocalBroadcastManager.getInstance(this@SoundDetailActivity).registerReceiver(
                    timerReceiver,
                    IntentFilter("updateTimer")
            )
    }

    /**
     * Pending callbacks are removed first so fadeRunnable cannot touch views after finish.
     */
    private fun closeWithResult() {

        handler.removeCallbacksAndMessages(null)

        // Sends the edited record, playback action, id and list position so a listener on
        // "localReceiver" can refresh its row. The volume goes out separately on
        // "progressSeekbar".
        val data = Intent("localReceiver")
        data.putExtra("wallpaper",wallpaper)
        data.putExtra("action",action)
        data.putExtra("wallpaperId",wallpaper.wallpapersId)
        data.putExtra("wallpaperPosition",wallpaperPosition)
        LocalBroadcastManager.getInstance(this@SoundDetailActivity)
                .sendBroadcast(data)
        val progressIntent = Intent("progressSeekbar")
        progressIntent.putExtra("progress",wallpaper.seekbarProgress)
        progressIntent.putExtra("wallpaperId",wallpaper.wallpapersId)
        LocalBroadcastManager.getInstance(this@SoundDetailActivity)
            .sendBroadcast(progressIntent)
        // Sets the "ifDetailScreen" flag in the "appPrefs" preferences; apply writes it in the
        // background.
        this@SoundDetailActivity.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putBoolean("ifDetailScreen",true)
            .apply()

        // The result intent is empty because all data travels in the broadcasts above.
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Requires a Wallpapers extra under "playedSoundDetail" and an extras bundle. If either is
     * absent, the cast or the !! throws and onCreate fails. It also sets the starting icon and
     * action from isPlaying.
     */
    private fun readIntentExtras() {
        wallpaper = intent.getSerializableExtra("playedSoundDetail") as Wallpapers
        wallpaperPosition = intent.extras!!.getInt("wallpaperPosition")
        if (wallpaper.isPlaying) {
            action = "play"
            imageView_soundDetailActivity_playPauseSound.setImageDrawable(resources.getDrawable(R.drawable.pause_ic))
        } else {
            action = "stop"
            imageView_soundDetailActivity_playPauseSound.setImageDrawable(resources.getDrawable(R.drawable.play_ic))
        }
    }

    /**
     * Decodes the wallpaper image and hands it to WallpaperManager, then shows a toast that says
     * whether it was applied.
     */
    private fun applyWallpaper() {
        var wallpaperBitmap: Bitmap?

        try {
            scheduleFadeOut()
            val mWallpaperManager = WallpaperManager.getInstance(this)

            // localPathWallpaper holds a drawable's name (local sounds, as the splash stores it), a
            // numeric drawable id, or a file path. getIdentifier answers the name or the number;
            // anything else does not parse as an Int and is decoded as a file instead. decodeFile
            // returns null rather than throwing when it cannot decode, and the null check below
            // catches that case.
            try {
                val resourceId = resources.getIdentifier(wallpaper.localPathWallpaper, "drawable", packageName)
                wallpaperBitmap =BitmapFactory.decodeResource(resources, if (resourceId != 0) resourceId else wallpaper.localPathWallpaper!!.toInt())
            } catch (e: NumberFormatException) {
                try {
                    wallpaperBitmap =BitmapFactory.decodeFile(wallpaper.localPathWallpaper)
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    wallpaperBitmap = null
                }
            }

            // A failed decode gives a "didn't apply" toast. An IOException from setBitmap is only
            // printed and shows no toast.
            try {
                if (wallpaperBitmap != null)
                {
                    mWallpaperManager.setBitmap(wallpaperBitmap)

                Toast.makeText(this,wallpaper.name +" applied to your home screen",Toast.LENGTH_LONG).show()
                }else{
                    Toast.makeText(this,wallpaper.name +" didn't apply",Toast.LENGTH_LONG).show()

                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setupSoundName() {
        textView_soundDetailActivity_soundName.text = wallpaper.name
        // Selecting the text view lets a marquee-style layout scroll long names.
        textView_soundDetailActivity_soundName.isSelected = true
    }

    /**
     * Puts back the transparent overlay after the fade, removing the tint set by showSettingTexts.
     */
    private fun clearFadedBackground() {
        activitySound_fadedWallpaper.setBackgroundColor(
            resources.getColor(
                R.color.transparent
            )
        )
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(this@SoundDetailActivity).unregisterReceiver(actionReceiver)
        LocalBroadcastManager.getInstance(this@SoundDetailActivity).unregisterReceiver(timerReceiver)
    }

    /**
     * Removing the callback before posting means repeated calls restart one seven second countdown
     * instead of queueing several fades. fadeRunnable must already exist or the !! throws.
     */
    private fun scheduleFadeOut() {
        if (activitySound_fadedWallpaper.visibility == View.VISIBLE) {
            activitySound_fadedWallpaper.clearAnimation()
            activitySound_fadedWallpaper.visibility = View.VISIBLE
        }
        handler.removeCallbacks(fadeRunnable!!)
        handler.postDelayed(fadeRunnable!!, 7000)
    }

    /**
     * The banner is dismissed only when the subscription is not paused and removeAds is set. A
     * paused subscription always shows it, whatever removeAds says.
     */
    override fun onResume() {
        super.onResume()

        val yodo1Mas = Yodo1Mas.getInstance()
        yodo1Mas.isRewardedAdLoaded()
        if (subscriptionPrefs.isSubsPaused) {
            showBannerAd(this,34,0,0)
        } else {
            if (subscriptionPrefs.removeAds) {
                dismissBannerAd(this)
            } else {
                showBannerAd(this,34,0,0)
            }
        }
    }
    /**
     * Flips playback for this sound. It updates the icon, the in-memory flag and the database row,
     * then sends the service a MediaActionModel with STOP_MEDIA or PLAY_MEDIA.
     */
    fun togglePlayback() {

        val serviceIntent = Intent(this, MusicPlayerService::class.java)

        val data = Intent("localReceiver")

        val mediaActionModel: MediaActionModel
        if (wallpaper.isPlaying ) {
            serviceIntent.action = "stop"
            data.putExtra("globalAction","stop")
            data.putExtra("IfWallpaperIsNull", true)
            action = "stop"

            imageView_soundDetailActivity_playPauseSound.setImageDrawable(getDrawable(R.drawable.play_ic))
            wallpaper.isPlaying = false
            database.wallpaperDao.insertWallpaper(wallpaper.copy(isPlaying = false))
             mediaActionModel = MediaActionModel(MediaCategory.WALLPAPER, MediaAction.STOP_MEDIA,
                    null, wallpaper,
                    null)
        } else {
            // Play also carries the stored volume so the service starts at the level last set on
            // the slider.
            serviceIntent.putExtra("updateSoundVolume", wallpaper.seekbarProgress)

            serviceIntent.action = "play"
            data.putExtra("globalAction","play")
            action = "play"

            imageView_soundDetailActivity_playPauseSound.setImageDrawable(getDrawable(R.drawable.pause_ic))
            wallpaper.isPlaying = true
            RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(wallpaper.copy(isPlaying = true))
             mediaActionModel = MediaActionModel(MediaCategory.WALLPAPER, MediaAction.PLAY_MEDIA,
                    null, wallpaper,
                    null)
        }
        serviceIntent.putExtra("mediaActionModel",mediaActionModel)

        if (this != null) {
            // From Android O a service started while the app could be in the background must be
            // started as a foreground service.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                startForegroundService(serviceIntent)
            }else{
                startService(serviceIntent)
            }

            bindToService(serviceIntent)
        } else {
            throw Exception("Activity not inherited from BaseActivity")
        }


        // Tells other screens about the change through "globalAction"; only the stop broadcast
        // adds the "IfWallpaperIsNull" flag.
        LocalBroadcastManager.getInstance(this@SoundDetailActivity)
                .sendBroadcast(data)
    }
    /**
     * Every control except back also calls scheduleFadeOut, directly or through the method it
     * runs, so any touch keeps the controls up for another seven seconds.
     */
    fun setClickListeners(){
        activitySound_icVolume.setOnClickListener {
            scheduleFadeOut()
            toggleVolumeSeekbar()
        }
        imageView_soundDetailActivity_playPauseSound.setOnClickListener {
            scheduleFadeOut()
            togglePlayback()
        }
        imageView_soundDetailActivity_imgBackArrow.setOnClickListener {
            this.onBackPressed()
        }
        imageView_soundDetailActivity_imageWallpaper.setOnClickListener {
            showSettingTexts()
        }

        // Tapping the image brings back the settings and back arrow and hides the set-wallpaper
        // button. The next fade hides them again and fades the button back in.
        imageView_soundDetailActivity_imageWallpaper.setOnClickListener {
            linearLayout_soundDetailActivity_linLayoutSettingTexts.visibility =
                    View.VISIBLE

            imageView_soundDetailActivity_imgBackArrow.visibility = View.VISIBLE

            detailScreen_setWallpaper.visibility=View.INVISIBLE
            scheduleFadeOut()
        }


        detailScreen_setWallpaper.setOnClickListener {
            applyWallpaper()
        }
    }
    /**
     * Fades in the set-wallpaper button over 500 ms; its visibility becomes VISIBLE only when the
     * animation ends.
     */
    fun showSetWallpaperButton(){
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        fadeIn.duration = 500
        detailScreen_setWallpaper.startAnimation(fadeIn)
        fadeIn.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                detailScreen_setWallpaper.visibility= View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })

    }

}
