/*
 * Runs the dashboard's sound rows, meditations, media notification, sleep timer and lifecycle
 * against MusicPlayerService under Robolectric, asserting on the service's static state fields,
 * its players and the local broadcasts it sends. Rows are found by title through textView and
 * inRow, and each action that starts the service is followed by deliver, which hands the intents
 * to the service and runs the main looper. idle moves the looper's clock forward to drive looping
 * sounds, countdowns, completions and the timer's end. Media for the two raw local sounds is
 * registered before every test; meditations and tracks register their own files. Focus,
 * notification and timer tests reach the service through the listener, PendingIntent or broadcast
 * it created itself.
 */
package com.selmevel.rainonleaves

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.notification.receiver.NotificationReceiver
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.audio.VolumeWarning
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Playback service, streaming previews, media notification, sleep timer, and the screens' binds. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * A getter, so each test reads the application Robolectric built for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun localSoundsHaveMedia() {
        // Robolectric stands in for the device's audio: the two local sounds last 2 s.
        for (i in 1..2) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/local_sound_$i")), MediaInfo(2_000, 0))
    }

    /**
     * idleFor moves the main looper's clock forward and runs what falls due, so delayed work
     * fires; 0 only drains what is ready.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Throws NullPointerException when nothing started the service.
     */
    private fun deliver(): MusicPlayerService = AppFlow.deliverServiceIntents()!!.also { idle() }

    /**
     * Depth-first search for a shown TextView with exactly that text; the first match in child
     * order wins, and null means none.
     */
    private fun textView(root: View, text: String): TextView? = when {
        root is TextView && root.isShown && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { textView(root.getChildAt(it), text) }
        else -> null
    }

    /** The control [id] in the sound row titled [name]. */
    private fun <T : View> DashboardActivity.inRow(name: String, id: Int): T {
        // Climbs from the title to the nearest ancestor that holds an imgPlaySound control and
        // takes it as the row, so controls of other rows are never picked up.
        var row: View = textView(window.decorView, name)!!
        // A title outside any sound row climbs past the decor view, whose parent is no View, and
        // the cast throws.
        while (row.findViewById<View>(R.id.imgPlaySound) == null) row = row.parent as View
        return row.findViewById(id)
    }

    /** A meditation of [ms] from a file, started as MeditationCourseActivity starts it, delivered to the service. */
    private fun DashboardActivity.playMeditation(ms: Int): MusicPlayerService {
        // The text only makes the file exist; the shadow player takes the length from the
        // registration below.
        val file = File(cacheDir, "med1.ogg").apply { writeText("om") }.path
        // Uri.parse of a bare path gives a URI with no scheme, keyed by the path itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), MediaInfo(ms, 0))
        val meditation = Meditations().apply { meditationId = "med1"; name = "Breathe In"; localPathMeditation = file }
        startForegroundService(Intent(this, MusicPlayerService::class.java).setAction("play")
            .putExtra("mediaActionModel", MediaActionModel(MediaCategory.MEDITATION, MediaAction.PLAY_MEDIA, null, null, meditation)))
        return deliver()
    }

    private fun DashboardActivity.tab(index: Int) {
        findViewById<TabLayout>(com.relaxsoul.oceansounds.R.id.dashboardTabLayout).getTabAt(index)!!.select()
        // A second lets the selected page load and show its rows.
        idle(1_000)
    }

    // Job 1: a local sound plays from its row, loops, takes the row's volume and is deleted.
    @Test
    fun localSoundPlaysInTheServiceLoopsAndTakesVolumeAndDelete() {
        val dashboard = AppFlow.start().get()
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer created from here on, so the live ones can be counted later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        assertEquals("play", MusicPlayerService.wallpaperState)
        assertEquals("Calm Tone", MusicPlayerService.currentWallpaper!!.name)
        idle(5_000) // past the 2 s sound twice: the next player carries on
        assertTrue(service.wallpaperPlayer.isPlaying())
        // Each finished player is released: only the playing one and the next are left.
        assertEquals(2, players.count { shadowOf(it).state != ShadowMediaPlayer.State.END })

        dashboard.inRow<View>("Calm Tone", R.id.imgSoundVolume).performClick()
        val seekBar = dashboard.inRow<SeekBar>("Calm Tone", R.id.soundSeekbar)
        // Calls the listener directly with 30 and fromUser true, as a drag would, without touch
        // events.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30, true)
        deliver()
        // The row's 30 reaches the player unchanged.
        assertEquals(30, service.wallpaperPlayer.getVolume())

        dashboard.inRow<View>("Calm Tone", R.id.imgDeleteSound).performClick()
        deliver()
        assertEquals("stop", MusicPlayerService.wallpaperState)
        assertNull(MusicPlayerService.currentWallpaper)
        assertFalse(service.wallpaperPlayer.isPlaying())
    }

    // Job 1: deleting the current sound or track keeps the service while another is paused or the timer runs.
    @Test
    fun deletingKeepsTheServiceForAPausedMeditationOrARunningTimer() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        // A 60 s meditation starts alongside the playing sound.
        dashboard.playMeditation(60_000)
        // The notification's first action is Pause; its saved intent goes to NotificationReceiver
        // as the broadcast would.
        NotificationReceiver().onReceive(app, shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent)
        deliver()
        assertEquals("pause", MusicPlayerService.meditationState)
        dashboard.inRow<View>("Calm Tone", R.id.imgDeleteSound).performClick()
        deliver()
        // With the meditation only paused, deleting the sound must not stop the service.
        assertFalse(shadowOf(service).isStoppedBySelf)

        // The meditation stops; a downloaded track plays with the timer running, and is deleted.
        dashboard.startService(Intent(dashboard, MusicPlayerService::class.java).setAction("stop")
            .putExtra("mediaActionModel", MediaActionModel(MediaCategory.MEDITATION, MediaAction.STOP_MEDIA, null, null, null)))
        // A running timer is the other reason the service has to stay.
        AppFlow.startOneMinuteTimer(dashboard)
        val track = File(dashboard.cacheDir, "mine.ogg").apply { writeText("tide") }.path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(track)), MediaInfo(60_000, 0))
        dashboard.startService(Intent(dashboard, MusicPlayerService::class.java).setAction("play").putExtra("mediaActionModel",
            MediaActionModel(MediaCategory.MUSIC, MediaAction.PLAY_MEDIA, Musics("mine", "Tide Song", "", "", track, "", true, 0f), null, null)))
        deliver()
        // Deletes the playing track by its id.
        dashboard.startService(Intent(dashboard, MusicPlayerService::class.java).setAction("deleteMusic").putExtra("musicId", "mine"))
        deliver()
        assertEquals("stop", MusicPlayerService.musicState)
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    // Job 2: an online sound's preview streams from the stubs' Storage download server.
    @Test
    fun onlineSoundPreviewStreamsAndBroadcastsBufferPlayStop() {
        val dashboard = AppFlow.start().get()
        // Tab 1 lists the online sounds, which load from the stubs.
        dashboard.tab(1)
        assertTrue(AppFlow.loopUntil { textView(dashboard.window.decorView, "Light Rain") != null })
        val states = AppFlow.record("updateStates")
        dashboard.inRow<View>("Light Rain", R.id.imgPlaySound).performClick()
        deliver()
        val actions = { states.filter { it.getStringExtra("wallpaperId") == "wp1" }.map { it.getStringExtra("action") } }
        // Waits until a stop follows a play, so the whole preview has run.
        assertTrue(AppFlow.loopUntil { actions().dropWhile { it != "play" }.contains("stop") })
        // distinct keeps first occurrences in order, so the states went buffer, then play, then
        // stop.
        assertEquals(listOf("buffer", "play", "stop"), actions().distinct())

        // A second preview: its helper listens for focus changes once.
        states.clear()
        dashboard.inRow<View>("Light Rain", R.id.imgPlaySound).performClick()
        deliver()
        assertTrue(AppFlow.loopUntil { "play" in actions() })
        // Reads LocalBroadcastManager's private map from action to registered receivers; a helper
        // registered again without being unregistered would leave two entries.
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(app)) as Map<*, List<*>>
        assertEquals(1, receivers["exoPlayerAudioFocus"]!!.size)
    }

    // Job 3: the media notification while a sound plays; its Pause reaches the service; a tap opens the dashboard.
    @Test
    fun mediaNotificationPausesThroughTheReceiverAndOpensTheDashboard() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        // The notification the service last passed to startForeground.
        val playing = shadowOf(service).lastForegroundNotification
        assertFalse(shadowOf(service).isForegroundStopped)
        // The template extra holds the style's class name, the nested class written with $.
        assertEquals("android.app.Notification\$MediaStyle", playing.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("Calm Tone", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Pause", "Stop"), playing.actions.map { it.title.toString() })
        assertEquals(DashboardActivity::class.java.name, shadowOf(playing.contentIntent).savedIntent.component!!.className)
        // Its channel lets it show.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(playing.channelId)
        // A channel at IMPORTANCE_NONE would hide the notification.
        assertTrue(channel.importance > NotificationManager.IMPORTANCE_NONE)

        val states = AppFlow.record("globalStopButtonState")
        // The host's part: the action's broadcast reaches the manifest's NotificationReceiver.
        val pause = shadowOf(playing.actions[0].actionIntent).savedIntent
        NotificationReceiver().onReceive(app, pause)
        // The receiver forwards Pause to the service, which needs delivery.
        deliver()
        assertEquals("pause", MusicPlayerService.wallpaperState)
        assertFalse(service.wallpaperPlayer.isPlaying())
        // Exactly one state broadcast for the global stop button, saying pause.
        assertEquals(listOf("pause"), states.map { it.getStringExtra("action") })
        // The rebuilt notification swaps Pause for Play.
        assertEquals(listOf("Play", "Stop"), shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() })
    }

    private fun DashboardActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Job 4: the timer tab's wheels pick 0 h 1 min; Start counts down in the toolbar and the screen; Pause holds; Reset.
    @Test
    fun sleepTimerStartsCountsDownPausesAndResets() {
        val dashboard = AppFlow.start().get()
        AppFlow.startOneMinuteTimer(dashboard)
        // After 3 s of a 60 s countdown, 60 − 3 = 57 s shows as 00:57.
        idle(3_000)
        assertEquals("startTime", MusicPlayerService.timerState)
        assertEquals("00:57", dashboard.text(R.id.etxtView_templateToolbar_appTimer))
        // The timer screen splits minutes and seconds into two views.
        assertEquals("00:57", dashboard.text(R.id.timerCountdown_minutes) + ":" + dashboard.text(R.id.timerCountdown_seconds))

        dashboard.findViewById<View>(R.id.timerCountdown_btnPause).performClick()
        deliver()
        // Three more seconds pass while paused.
        idle(3_000)
        assertEquals("pauseTime", MusicPlayerService.timerState)
        // The pause button's label turns to start.
        assertEquals("start", dashboard.text(R.id.txvPauseTime))
        // Still 00:57, so the pause held the count.
        assertEquals("00:57", dashboard.text(R.id.etxtView_templateToolbar_appTimer))

        dashboard.findViewById<View>(R.id.timerCountdown_btnReset).performClick()
        deliver()
        idle(1_000)
        assertEquals("resetTime", MusicPlayerService.timerState)
        // After a reset the wheels' Start button is back and the countdown hidden.
        assertTrue(dashboard.findViewById<View>(R.id.timerSelector_btnStart).isShown)
        assertFalse(dashboard.findViewById<View>(R.id.timerCountdown).isShown)
    }

    @Test
    fun aDestroyedDashboardNoLongerHearsBroadcasts() {
        val controller = AppFlow.start()
        val timer = controller.get().findViewById<TextView>(R.id.etxtView_templateToolbar_appTimer)
        val shown = timer.text.toString()
        // Full teardown, through which the dashboard must unregister its receivers.
        controller.pause().stop().destroy()
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // 65 000 ms would show as 01:05 if a receiver still handled it.
        broadcasts.sendBroadcast(Intent("updateTimer").putExtra("timerAction", "startTime").putExtra("timerInMillis", 65_000L))
        idle()
        assertEquals(shown, timer.text.toString())
        // The music pager's receiver went with it too.
        val actions = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(broadcasts) as Map<*, *>
        // No receiver remains for the pager's touch-intercept action.
        assertFalse(actions.containsKey("viewPagerTouchIntercept"))
    }

    // Job 5: returning replays the service's state; leaving keeps it while a sound plays and stops it when none does.
    @Test
    fun returningToTheScreenReplaysStateAndLeavingIdleStopsTheService() {
        val controller = AppFlow.start()
        val dashboard = controller.get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        controller.pause().stop()
        // Recording starts before the return, so the replayed broadcasts are caught.
        val replay = AppFlow.record("localReceiver", "updateTimer")
        controller.restart().resume()
        idle()
        val wallpaper = replay.first { it.hasExtra("wallpaperId") }
        // Calm Tone's id is local_wallpaper_1, replayed as playing.
        assertEquals("local_wallpaper_1" to "play", wallpaper.getStringExtra("wallpaperId") to wallpaper.getStringExtra("action"))
        assertEquals("play", replay.first { it.hasExtra("globalAction") }.getStringExtra("globalAction"))
        assertTrue(replay.any { it.action == "updateTimer" })

        controller.pause().stop()
        // A sound is still playing, so leaving keeps the service.
        assertFalse(shadowOf(service).isStoppedBySelf)
        controller.restart().resume()
        idle()
        dashboard.inRow<View>("Calm Tone", R.id.imgPauseSound).performClick()
        deliver()
        // Pausing a sound from its row reports stop.
        assertEquals("stop", MusicPlayerService.wallpaperState)
        controller.pause().stop()
        // With nothing playing, leaving stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    // Job 5: a destroyed service leaves no sound playing and no timer running.
    @Test
    fun destroyingTheServiceReleasesItsPlayersAndStopsTheTimer() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        AppFlow.startOneMinuteTimer(dashboard)
        service.onDestroy() // the host's part once the service has stopped
        // 61 s passes the one-minute timer; a timer still running would stop playback and start
        // the EXIT activity.
        idle(61_000)
        assertFalse(service.wallpaperPlayer.isPlaying())
        // No EXIT activity was started, so the timer died with the service.
        assertNull(shadowOf(service).nextStartedActivity)
    }

    // Rules: the volume warning's 20 % threshold (15 steps: 2 warns, 3 is exactly 20 % and does not).
    @Test
    fun volumeWarningOnlyUnderTwentyPercent() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Robolectric's stream has 15 steps, so 2 of them is about 13 %.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        VolumeWarning(app).checkVolume()
        // Volume 3 raises no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        VolumeWarning(app).checkVolume()
        assertEquals("Please turn Volume Up of your phone to enjoy Relaxing Sounds", ShadowToast.getTextOfLatestToast())
    }

    // Rules: a duck lowers a playing sound to 8 and a gain restores it; a loss pauses and a gain resumes.
    @Test
    fun audioFocusDuckLowersLossPausesGainRestores() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        // The listener the service passed with its focus request, called directly in place of the
        // system's focus changes.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // A duck drops the playing sound to 8.
        assertEquals(8, service.wallpaperPlayer.getVolume())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Back to 50, the level it played at before the duck.
        assertEquals(50, service.wallpaperPlayer.getVolume())

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals("pause", MusicPlayerService.wallpaperState)
        assertFalse(service.wallpaperPlayer.isPlaying())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals("play", MusicPlayerService.wallpaperState)
        assertTrue(service.wallpaperPlayer.isPlaying())
    }

    // Rules: a loss pauses what plays, a meditation alone too, and a gain resumes only that; a play after a loss asks for focus again.
    @Test
    fun audioFocusLossPausesWhatPlaysAndAGainResumesOnlyThat() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        // The sound is paused by the user before the meditation starts.
        dashboard.inRow<View>("Calm Tone", R.id.imgPauseSound).performClick()
        deliver()
        dashboard.playMeditation(60_000)
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Kept so a later request can be told apart from it.
        val request = audio.lastAudioFocusRequest

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals("pause", MusicPlayerService.meditationState)
        assertFalse(service.meditationPlayer.isPlaying())
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // The sound the user paused stays stopped; only the meditation, paused by the loss,
        // resumes.
        assertEquals(listOf("stop", "play"), listOf(MusicPlayerService.wallpaperState, MusicPlayerService.meditationState))
        assertFalse(service.wallpaperPlayer.isPlaying())
        assertTrue(service.meditationPlayer.isPlaying())

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        deliver()
        // A new request object after the loss shows the play asked for focus again.
        assertNotSame(request, audio.lastAudioFocusRequest)
    }

    // Rules: a meditation plays once, with progress broadcasts, and completes with its id.
    @Test
    fun meditationPlaysOnceWithProgressThenCompletes() {
        val dashboard = AppFlow.start().get()
        val file = File.createTempFile("med1", ".ogg").path
        // 3 000 ms, so 5 s of idle runs it to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), MediaInfo(3_000, 0))
        val meditation = Meditations().apply { meditationId = "med1"; name = "Breathe In"; localPathMeditation = file }
        val events = AppFlow.record("meditationProgress", "meditationComplete")
        // As MeditationCourseActivity starts it.
        dashboard.startForegroundService(Intent(dashboard, MusicPlayerService::class.java).setAction("play")
            .putExtra("mediaActionModel", MediaActionModel(MediaCategory.MEDITATION, MediaAction.PLAY_MEDIA, null, null, meditation)))
        val service = deliver()
        assertEquals("play", MusicPlayerService.meditationState)
        idle(5_000)
        val progress = events.filter { it.action == "meditationProgress" }
        // Duration in whole seconds: 3 000 ms gives 3.
        assertEquals(3, progress.first().getIntExtra("meditationDuration", 0))
        // The last progress is 2 s, sent before the end at 3 s.
        assertEquals(2, progress.last().getIntExtra("meditationProgress", 0))
        // single fails on a second completion, so the meditation played once.
        val complete = events.single { it.action == "meditationComplete" }
        assertEquals("med1", complete.getStringExtra("meditationId"))
        assertEquals("stop", MusicPlayerService.meditationState)
        assertFalse(service.meditationPlayer.isPlaying())
    }

    // Rules: at the timer's end playback stops and DashboardActivity opens with EXIT, which ends the app.
    @Test
    fun timerEndStopsPlaybackAndExitEndsTheApp() {
        val dashboard = AppFlow.start().get()
        dashboard.inRow<View>("Calm Tone", R.id.imgPlaySound).performClick()
        val service = deliver()
        AppFlow.startOneMinuteTimer(dashboard)
        // 61 s passes the one-minute timer's end.
        idle(61_000)
        assertFalse(service.wallpaperPlayer.isPlaying())
        assertNull(MusicPlayerService.currentWallpaper)
        // The service leaves the foreground when the timer ends.
        assertTrue(shadowOf(service).isForegroundStopped)
        val exit = shadowOf(service).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, exit.component!!.className)
        // The EXIT flag is what the next DashboardActivity reads to end the app.
        assertTrue(exit.getBooleanExtra("EXIT", false))

        // A fresh DashboardActivity created from that intent finishes at once and kills the
        // process, which ShadowProcess records.
        val next = Robolectric.buildActivity(DashboardActivity::class.java, exit).create().get()
        assertTrue(next.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    // Rules: the timer's end stops a meditation too.
    @Test
    fun timerEndStopsAMeditation() {
        val dashboard = AppFlow.start().get()
        // 120 s outlasts the timer, so the timer's end is what stops it.
        val service = dashboard.playMeditation(120_000)
        AppFlow.startOneMinuteTimer(dashboard)
        idle(61_000)
        // The timer's end takes the service out of the foreground for a meditation too.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(MusicPlayerService.currentMeditation)
        assertFalse(service.meditationPlayer.isPlaying())
    }
}
