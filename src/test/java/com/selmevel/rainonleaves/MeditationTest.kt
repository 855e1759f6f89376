/*
 * Robolectric tests walk the meditation paths from AppFlow.start(). They cover the category grid,
 * the course header and playlist, downloads into app files and Room, playback through
 * MusicPlayerService, the subscription gate and the breathing screen. Each screen is built from
 * the intent the previous screen recorded. After any action that plays or stops, the test calls
 * AppFlow.deliverServiceIntents. To make a download fail, a test points the storage.root property
 * at a directory without the object and restores it in a finally block. Category medcat1, Calm
 * Mind, holds the free Breathe In (med1) and the paid Let Go (med2).
 */
package com.selmevel.rainonleaves

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.meditations.breathingExercise.BreathingExerciseActivity
import com.selmevel.rainonleaves.ui.meditations.meditations.MeditationCourseActivity
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeditationTest {

    /**
     * Expects the tile texts depth-first, name then length, and a tap on the second tile that
     * starts the course for a result with that category as its extra.
     */
    @Test
    @Config(qualifiers = "xxhdpi") // At mdpi the categories have no picture URL.
    fun meditationTabShowsTheCategoriesInTwoColumnsAndATapOpensTheCourse() {
        val dashboard = AppFlow.start().get()
        val grid = meditationGrid(dashboard)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Calm Mind", "10 mins", "Deep Sleep", "10 mins"), AppFlow.visibleTexts(grid))
        // The tiles' pictures come from the stubs' Storage download server, over the placeholder colour.
        val tiles = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<ImageView>(R.id.imgMeditationWallpaper) }
        // A tile counts as loaded only once its drawable is neither missing nor a ColorDrawable;
        // after 15 real seconds, loopUntil gives up and the assertion fails.
        assertTrue(AppFlow.loopUntil { tiles.all { it.drawable != null && it.drawable !is ColorDrawable } })

        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Read from the for-result record, since the tile opens the course with
        // startActivityForResult.
        val started = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(MeditationCourseActivity::class.java.name, started.intent.component!!.className)
        assertEquals("Deep Sleep", (started.intent.getSerializableExtra("meditationCategoryItem") as Meditation_Categories).name)
    }

    /**
     * Row taps only change which meditation the header shows; the playlist's own shown texts are
     * just the row labels, counted from 1.
     */
    @Test
    fun courseShowsTheCategoryAndItsMeditationsAndARowTapSelectsIntoTheHeader() {
        val course = openCourse(0)
        assertEquals(listOf("Calm Mind", "Breathe In", "5 minutes"), header(course))
        val playlist = course.findViewById<RecyclerView>(R.id.meditationPlaylist)
        assertEquals(listOf("1", "2"), AppFlow.visibleTexts(playlist))

        playlist.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(listOf("Calm Mind", "Let Go", "5 minutes"), header(course))
    }

    /**
     * The first tap asks for storage permission, which the test grants. The download then writes
     * the audio and picture under filesDir and stores both paths in Room, and after that the row
     * hides its icon.
     */
    @Test
    fun rowDownloadIconFetchesAFreeMeditationWithProgressIntoFilesAndRoom() {
        val course = openCourse(0)
        val playlist = course.findViewById<RecyclerView>(R.id.meditationPlaylist)
        playlist.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // select "Let Go": row 1's icon shows
        idle()
        // Labels start at 1, so the row labelled 1 is adapter position 0, Breathe In (med1).
        val row = playlist.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<ImageView>(R.id.imgDownloadMeditation).performClick()
        // The first tap asks for storage permission; the user grants it and taps again.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(course).lastRequestedPermission.requestedPermissions[0])
        shadowOf(course.application).grantPermissions(*shadowOf(course).lastRequestedPermission.requestedPermissions)
        row.findViewById<ImageView>(R.id.imgDownloadMeditation).performClick()
        assertTrue(row.findViewById<ProgressBar>(R.id.pro4).isShown)

        // An empty path means the item is not downloaded, so both paths must be set before they
        // are read back.
        assertTrue(AppFlow.loopUntil { meditation("med1").localPathMeditationWallpaper != "" && meditation("med1").localPathMeditation != "" })
        val saved = meditation("med1")
        // Audio goes to filesDir/audio/<id>.ogg and the picture to filesDir/image/<id>.jpg; med1
        // gives audio/med1.ogg and image/med1.jpg.
        assertEquals(File(course.filesDir, "audio/med1.ogg").path, saved.localPathMeditation)
        assertEquals(File(course.filesDir, "image/med1.jpg").path, saved.localPathMeditationWallpaper)
        assertTrue(File(saved.localPathMeditation).length() > 0 && File(saved.localPathMeditationWallpaper).length() > 0)
        // After an idle the row is bound again and, since med1 is now on disk, hides its download
        // icon.
        idle()
        assertFalse(playlist.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgDownloadMeditation).isShown)
    }

    /**
     * A download from a root without the object must toast an error and bring the icon back. A
     * retry against a root holding a padded copy must then finish, and no progress task may
     * outlive it.
     */
    @Test
    fun rowDownloadThatFailsShowsItsIconForARetryAndItsProgressEndsWithTheDownload() {
        val course = openCourse(0)
        val playlist = course.findViewById<RecyclerView>(R.id.meditationPlaylist)
        playlist.findViewHolderForAdapterPosition(1)!!.itemView.performClick() // select "Let Go": row 1's icon shows
        idle()
        // Both permissions are granted up front, so the first tap downloads at once instead of
        // asking.
        shadowOf(course.application).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        // Fetched anew each time, since rebinding can move the row to another view holder.
        fun row() = playlist.findViewHolderForAdapterPosition(0)!!.itemView
        // Kept so the finally block can restore it, and later tests then read the normal sample
        // storage.
        val storage = System.getProperty("storage.root")
        try {
            System.setProperty("storage.root", course.cacheDir.path) // the object is not there
            row().findViewById<ImageView>(R.id.imgDownloadMeditation).performClick()
            assertTrue(AppFlow.loopUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again later" })
            idle()
            assertTrue(row().findViewById<View>(R.id.imgDownloadMeditation).isShown)

            // The retry fetches a recording large enough to report its progress several times.
            val bucket = File(course.cacheDir, "storage/oceansounds-sample")
            File(sample, "images/med1.jpg").copyTo(File(bucket, "images/med1.jpg"))
            // copyTo creates the missing parent directories itself, but writeBytes does not, hence
            // mkdirs. The audio is the sample plus 100,000 zero bytes.
            File(bucket, "audio/med1.ogg").apply { parentFile.mkdirs() }.writeBytes(File(sample, "audio/med1.ogg").readBytes() + ByteArray(100_000))
            System.setProperty("storage.root", bucket.parent)
            row().findViewById<ImageView>(R.id.imgDownloadMeditation).performClick()
            assertTrue(AppFlow.loopUntil { meditation("med1").localPathMeditation != "" })
        } finally {
            System.setProperty("storage.root", storage)
        }
        // A simulated second lets any remaining progress posts run before the queue is checked.
        idle(1000)
        // Its progress ticks ended with it: the main thread has nothing left to run.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    /**
     * Plays Breathe In as a 3 s recording so its end comes quickly. The test then checks the play
     * request, the progress, the stop sent at the end, a replay and the global stop.
     */
    @Test
    fun downloadedMeditationPlaysInTheServiceFollowsProgressCompletesAndStopsGlobally() {
        val course = openCourse(0)
        val play = course.findViewById<ImageView>(R.id.imgPlayMeditation)
        downloadAndPlay(play, 3000)
        // Read before delivery: the last recorded start must be a play request that carries a
        // MediaActionModel.
        val model = lastStartedService()!!.also { assertEquals("play", it.action) }.getSerializableExtra("mediaActionModel") as MediaActionModel
        assertEquals(listOf(MediaCategory.MEDITATION, MediaAction.PLAY_MEDIA, "med1"), listOf(model.categoryActions, model.mediaAction, model.meditation!!.meditationId))
        AppFlow.deliverServiceIntents()
        val bar = course.findViewById<ProgressBar>(R.id.meditaionseekbar)
        assertTrue(AppFlow.loopUntil { bar.progress > 0 })
        // A 3000 ms recording gives a max of 3, one step per second.
        assertEquals(3, bar.max)

        // Played to its end, "meditationComplete" makes the screen send "stop" and reset the bar.
        assertTrue(AppFlow.loopUntil { lastStartedService()?.action == "stop" })
        assertTrue(play.isShown)
        assertEquals(0, bar.progress)
        AppFlow.deliverServiceIntents()

        play.performClick()
        AppFlow.deliverServiceIntents()
        val globalStop = course.findViewById<ImageView>(R.id.imgGlobalStopIcon)
        assertTrue(AppFlow.loopUntil { globalStop.isShown })
        globalStop.performClick()
        AppFlow.deliverServiceIntents()
        // After the global stop, the service holds no meditation and its state reads stop.
        assertEquals(listOf(null, "stop"), listOf(MusicPlayerService.currentMeditation, MusicPlayerService.meditationState))
        assertTrue(AppFlow.loopUntil { play.isShown && !globalStop.isShown })

        // Leaving by the back arrow returns RESULT_OK to the dashboard, which started the course
        // for a result.
        course.findViewById<ImageView>(R.id.imgBackPress).performClick()
        assertTrue(course.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(course).resultCode)
    }

    /**
     * The course is driven through its controller so it can be stopped and restarted while a 60 s
     * recording is still playing.
     */
    @Test
    fun returningToTheCourseReplaysThatItsMeditationPlays() {
        val dashboard = AppFlow.start().get()
        meditationGrid(dashboard).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val controller = Robolectric.buildActivity(MeditationCourseActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        val play = controller.get().findViewById<ImageView>(R.id.imgPlayMeditation)
        downloadAndPlay(play, 60_000)
        AppFlow.deliverServiceIntents()
        idle()
        controller.pause().stop()
        // Recording starts only after the stop, so only the broadcasts sent on restart and resume
        // are counted.
        val replay = AppFlow.record("localMeditationBroadcast")
        controller.restart().resume()
        idle()
        assertEquals(listOf("med1" to "play"), replay.map { it.getStringExtra("meditationId") to it.getStringExtra("action") })
    }

    /**
     * While Breathe In plays, the paid Let Go is put in the header. When the recording ends, no
     * screen may open and the header must stay on Let Go.
     */
    @Test
    fun aMeditationEndingWhileTheHeaderShowsAnotherLeavesThatOneAlone() {
        val course = openCourse(0)
        val play = course.findViewById<ImageView>(R.id.imgPlayMeditation)
        downloadAndPlay(play, 3000)
        AppFlow.deliverServiceIntents()
        // The paid "Let Go" goes into the header while "Breathe In" plays to its end.
        course.findViewById<RecyclerView>(R.id.meditationPlaylist).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(AppFlow.loopUntil { MusicPlayerService.meditationState == "stop" })
        idle(500)
        // null means the end opened neither the subscription screen nor any other screen.
        assertEquals(null, shadowOf(course).nextStartedActivity)
        assertEquals(listOf("Calm Mind", "Let Go", "5 minutes"), header(course))
        assertTrue(play.isShown)
    }

    /**
     * With a sound playing and a 1 min sleep timer running, the breathing screen must show the
     * timer, start and stop its animation with the button, and end playback from its global stop.
     */
    @Test
    fun breathingExerciseAnimatesTheGifShowsTheTimerAndStopsPlayback() {
        val dashboard = AppFlow.start().get()
        // A local sound plays and a 1 min sleep timer runs, from their own screens.
        val app = RuntimeEnvironment.getApplication()
        // ShadowMediaPlayer plays a source only once media info is registered for it; here
        // raw/local_sound_1 lasts 60 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/raw/local_sound_1")), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Finds the shown Calm Tone label, then climbs its parents until one holds a play button;
        // that parent is the sound's row.
        var row = AppFlow.views(dashboard.window.decorView).first { it is TextView && it.isShown && it.text == "Calm Tone" }
        while (row.findViewById<View>(R.id.imgPlaySound) == null) row = row.parent as View
        row.findViewById<View>(R.id.imgPlaySound).performClick()
        AppFlow.startOneMinuteTimer(dashboard)

        // With the meditation tab selected, the toolbar's imgMusicPlaylist button opens the
        // breathing exercise.
        meditationGrid(dashboard)
        dashboard.findViewById<ImageView>(R.id.imageView_templateToolbar_imgMusicPlaylist).performClick()
        val breathing = Robolectric.buildActivity(BreathingExerciseActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
        AppFlow.deliverServiceIntents()
        val button = breathing.findViewById<Button>(R.id.btnStartExercise)
        val time = breathing.findViewById<TextView>(R.id.txvTime)
        // The pattern accepts 00:50 through 00:59, so the one-minute timer must already be
        // counting down.
        assertTrue(AppFlow.loopUntil { button.text == "Start" && time.isShown && time.text.matches(Regex("00:5\\d")) })

        button.performClick()
        assertTrue(AppFlow.loopUntil { button.text == "Stop" && breathing.getGifDrawable().isRunning })
        assertTrue(breathing.findViewById<View>(R.id.loadGif).isShown)
        button.performClick()
        assertTrue(AppFlow.loopUntil { button.text == "Start" })
        assertFalse(breathing.getGifDrawable().isRunning || breathing.findViewById<View>(R.id.loadGif).isShown)

        val stop = breathing.findViewById<View>(R.id.imgGlobalStop)
        assertTrue(stop.isShown)
        stop.performClick()
        AppFlow.deliverServiceIntents()
        assertFalse(stop.isShown)
        assertEquals("stop", MusicPlayerService.wallpaperState)
    }

    /**
     * A timer started from the dashboard while the breathing screen is open must appear on that
     * screen. Destroying that screen and the course must then leave none of their receivers
     * registered with the broadcast manager.
     */
    @Test
    fun breathingExerciseShowsATimerStartedWhileOpenAndLeavingItOrTheCourseLeavesNoReceivers() {
        val dashboard = AppFlow.start().get()
        meditationGrid(dashboard)
        dashboard.findViewById<ImageView>(R.id.imageView_templateToolbar_imgMusicPlaylist).performClick()
        val breathing = Robolectric.buildActivity(BreathingExerciseActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        val time = breathing.get().findViewById<TextView>(R.id.txvTime)
        assertFalse(time.isShown)
        // A 1 min sleep timer starts from the dashboard's timer tab.
        AppFlow.startOneMinuteTimer(dashboard)
        assertTrue(AppFlow.loopUntil { time.isShown && time.text.matches(Regex("00:5\\d")) })
        breathing.get().onBackPressed()
        // The lifecycle steps are driven by hand through the controller.
        breathing.pause().stop().destroy()

        meditationGrid(dashboard).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val course = Robolectric.buildActivity(MeditationCourseActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup()
        course.get().findViewById<ImageView>(R.id.imgBackPress).performClick()
        course.pause().stop().destroy()
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
            .get(LocalBroadcastManager.getInstance(dashboard)) as Map<*, *>
        // A receiver written as an inner or anonymous class of either activity has that activity
        // as its enclosing class, and none may remain.
        assertFalse(receivers.keys.any { it!!.javaClass.enclosingClass in listOf(BreathingExerciseActivity::class.java, MeditationCourseActivity::class.java) })
    }

    /**
     * A paid row shows a pro badge. Without a subscription, both its download icon and the
     * header's play button open the subscription screen, marked as coming from a meditation, and
     * nothing gets downloaded.
     */
    @Test
    fun paidMeditationWithoutSubscriptionOpensSubscriptionFromHeaderAndRow() {
        val course = openCourse(0)
        val playlist = course.findViewById<RecyclerView>(R.id.meditationPlaylist)
        val paidRow = playlist.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(listOf(false, true), (0..1).map { playlist.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.imgPro).isShown })
        paidRow.findViewById<ImageView>(R.id.imgDownloadMeditation).performClick()
        assertSubscription(course)
        // Selecting the paid row puts it in the header, so the header's play button is tried next.
        paidRow.performClick()
        course.findViewById<ImageView>(R.id.imgPlayMeditation).performClick()
        assertSubscription(course)
        assertEquals("", meditation("med2").localPathMeditation)
    }

    /**
     * A header play whose download fails toasts the error and shows the button again; a second
     * tap, with storage restored, downloads the meditation.
     */
    @Test
    fun failedDownloadShowsAnErrorAndATapRetries() {
        val course = openCourse(0)
        val play = course.findViewById<ImageView>(R.id.imgPlayMeditation)
        val storage = System.getProperty("storage.root")
        System.setProperty("storage.root", course.cacheDir.path) // the object is not there
        try {
            play.performClick()
            assertTrue(AppFlow.loopUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again later" })
        } finally {
            System.setProperty("storage.root", storage)
        }
        assertTrue(AppFlow.loopUntil { play.isShown })
        // Still empty, so the next tap downloads rather than plays.
        assertEquals("", meditation("med1").localPathMeditation)
        play.performClick()
        assertTrue(AppFlow.loopUntil { meditation("med1").localPathMeditation != "" && meditation("med1").localPathMeditationWallpaper != "" })
    }

    /**
     * Takes the next recorded start, so a later call sees the one after it. The extra defaults to
     * false, so a missing extra fails.
     */
    private fun assertSubscription(course: Activity) {
        val started = shadowOf(course).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("fromMeditation", false))
    }

    /** The dashboard's meditation tab (index 2), selected by a tap; its categories grid. */
    private fun meditationGrid(dashboard: DashboardActivity): RecyclerView {
        val tabs = dashboard.findViewById<TabLayout>(R.id.dashboardTabLayout)
        tabs.getTabAt(2)!!.view.performClick()
        idle()
        // Searches the whole window and keeps only a shown grid, so a laid-out but hidden one is
        // never returned; first throws if no grid is shown.
        return AppFlow.views(dashboard.window.decorView).filterIsInstance<RecyclerView>()
            .first { it.id == R.id.recyclerView_meditationCategories && it.isShown }
    }

    /** From the start: the meditation tab, a tap on category [position], and the course it opens. */
    private fun openCourse(position: Int): MeditationCourseActivity {
        val dashboard = AppFlow.start().get()
        meditationGrid(dashboard).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Built from the intent that the tile's tap recorded; the trailing idle runs what the
        // course posted during setup.
        return Robolectric.buildActivity(MeditationCourseActivity::class.java, shadowOf(dashboard).nextStartedActivity).setup().get()
            .also { idle() }
    }

    /** Taps the header's button to download "Breathe In" (med1), then again to play it, [ms] long. */
    private fun downloadAndPlay(play: ImageView, ms: Int) {
        play.performClick() // not on disk yet: the header's button downloads it
        assertTrue(AppFlow.loopUntil { meditation("med1").localPathMeditation != "" && play.isShown })
        // Must come after the download, because the media info is keyed by the local file path; it
        // gets [ms] as its length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(meditation("med1").localPathMeditation), ShadowMediaPlayer.MediaInfo(ms, 0))
        play.performClick()
    }

    private val sample = File("stubs/sample/storage/oceansounds-sample")

    /**
     * Reads the recorded starts without taking any, so deliverServiceIntents still gets them
     * later.
     */
    private fun lastStartedService() = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.lastOrNull()

    private fun header(course: Activity) = listOf(R.id.txvMeditationCategoryName, R.id.txvMeditationName, R.id.txvMeditationTime)
        .map { course.findViewById<TextView>(it).text.toString() }

    /** A meditation of the first category as Room holds it. */
    private fun meditation(id: String) = RoomDbHelper.getDatabase().meditationDao.getMeditations("medcat1")!!.first { it.meditationId == id }

    /**
     * idle() runs only what is already due; idle(ms) moves the looper clock ms milliseconds and
     * runs whatever falls due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))}
