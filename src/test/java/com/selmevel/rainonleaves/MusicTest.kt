/*
 * Drives the dashboard's music pager under Robolectric the way a user would, covering the
 * Available and Downloaded tabs, the download gates, playback and preview streaming through
 * MusicPlayerService, and each track's volume seekbar and delete. Every test starts from
 * openMusic, which grants storage permissions, starts the app through AppFlow and taps the toolbar
 * icon. tab then selects a page and returns its RecyclerView, which names, row and iconOf read
 * from the rows on screen. Tests that need a track on disk call seedDownloadedTrack before
 * openMusic, so the row is in Room when the lists load. Taps that start the service go through
 * click, which hands the started intents to the service and drains the main looper before the test
 * asserts.
 */
package com.selmevel.rainonleaves

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.firebaseMusic.MusicPagerFragment
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.sql.Timestamp

@RunWith(RobolectricTestRunner::class)
class MusicTest {
    /**
     * A getter, read anew on each use, so every test gets the application Robolectric built for
     * it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A track of our own, downloaded earlier: its file in filesDir/audio and its row in Room. */
    private fun seedDownloadedTrack(): File {
        // Clears RoomDbHelper's static singletonDb through reflection, so getDatabase opens a
        // database for this test's application rather than returning the instance cached in that
        // field.
        RoomDbHelper::class.java.getDeclaredField("singletonDb").apply { isAccessible = true }.set(null, null)
        // Creates filesDir/audio when missing and writes a few bytes; the shadow player never
        // reads them, so the file only has to exist.
        val file = File(app.filesDir, "audio/mine.ogg").apply { parentFile!!.mkdirs(); writeText("tide") }
        // The row carries the file's path, so the track counts as downloaded; the first test
        // expects it in both tabs.
        RoomDbHelper.getDatabase().musicDao.insertMusic(
            Musics("mine", "Tide Song", "", "http://localhost:9199/v0/b/oceansounds-sample/o/audio%2Fmusic1.ogg?alt=media", file.path, "", true, 0f)
        )
        RoomDbHelper.getDatabase().close()
        // Robolectric's shadow player prepares only sources registered this way; 60 000 ms keeps
        // the track playing through any test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), MediaInfo(60_000, 0))
        return file
    }

    /** From the start, the toolbar's playlist icon opens the music pager. */
    private fun openMusic(): DashboardActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val dashboard = AppFlow.start().get()
        dashboard.findViewById<ImageView>(R.id.imageView_templateToolbar_imgMusicPlaylist).performClick()
        // check throws IllegalStateException when the pager never shows, so the test fails here
        // rather than at a later lookup.
        check(AppFlow.loopUntil { dashboard.findViewById<View>(R.id.frgMusic_viewPager).isShown })
        return dashboard
    }

    /** The list of tab 0 (Available) or 1 (Downloaded); the tab is selected as a user taps it. */
    private fun tab(dashboard: DashboardActivity, index: Int): RecyclerView {
        // Selecting the tab moves the ViewPager, which creates the page fragment and attaches its
        // view.
        dashboard.findViewById<TabLayout>(R.id.frgMusic_tabLayout).getTabAt(index)!!.select()
        val pager = dashboard.supportFragmentManager.fragments.first { it is MusicPagerFragment }
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so the page
        // is found by rebuilding that tag; the !! fails when the page was never created.
        val page = pager.childFragmentManager.findFragmentByTag("android:switcher:${R.id.frgMusic_viewPager}:$index")!!
        AppFlow.loopUntil { page.view!!.isShown }
        return page.view!!.findViewById(R.id.recyclerView_musicPlaylistFragment_musicList)
    }

    /**
     * Reads bound child views, not the adapter, so it lists only what is on screen in on-screen
     * order.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount)
        .map { list.getChildAt(it).findViewById<TextView>(R.id.frgMusic_txvMusicName).text.toString() }

    /**
     * Null when no shown row has exactly that title; callers either use !! or let click fail on
     * the null.
     */
    private fun row(list: RecyclerView, name: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.frgMusic_txvMusicName).text == name }

    /**
     * The resource id the icon's drawable was inflated from, compared with R.drawable ids to tell
     * free, locked and unlocked tracks apart.
     */
    private fun iconOf(row: View) = shadowOf(row.findViewById<ImageView>(R.id.frgMusic_imgMusicIcon).drawable).createdFromResId

    /** Taps a shown view of the row; the service gets what it started, then the main looper runs. */
    private fun click(row: View?, id: Int): MusicPlayerService? {
        // isShown short-circuits first, and performClick returns true only when a click listener
        // ran, so a hidden or dead control fails the test instead of being clicked.
        assertTrue(row!!.findViewById<View>(id).let { it.isShown && it.performClick() })
        // The service is null when the tap started nothing; the looper runs afterwards so
        // broadcasts the service sent reach the rows before the caller asserts.
        return AppFlow.deliverServiceIntents().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** A finger drag on the seekbar from its middle to [fraction] of its width. */
    private fun drag(seekbar: SeekBar, fraction: Float) {
        val y = seekbar.height / 2f
        // Down at half the width, then move and up at the target: with a width of 200 and fraction
        // 0.2 the finger goes from x=100 to x=40.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.5f, MotionEvent.ACTION_MOVE to fraction, MotionEvent.ACTION_UP to fraction)) {
            seekbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seekbar.width * x, y, 0))
        }
    }

    // Job 1
    @Test
    fun playlistIconShowsAvailableAndDownloadedTabsWithIconsByPrice() {
        // Seeded before the app starts, so the row is in the database when the lists load.
        seedDownloadedTrack()
        val dashboard = openMusic()
        val available = tab(dashboard, 0)
        // Compared as a set because row order is not fixed here; the downloaded track is listed
        // among the available ones too.
        assertEquals(setOf("Soft Piano", "Warm Strings", "Tide Song"), names(available).toSet())
        assertEquals(R.drawable.vector_free_music, iconOf(row(available, "Soft Piano")!!))   // free
        assertEquals(R.drawable.vector_lock_music, iconOf(row(available, "Warm Strings")!!)) // paid, no subscription
        // Downloaded holds only the seeded track.
        assertEquals(listOf("Tide Song"), names(tab(dashboard, 1)))
    }

    @Test
    fun aTabWhoseViewIsRebuiltListsEachTrackOnceAndSkipsBroadcastsWithoutIt() {
        val dashboard = openMusic()
        tab(dashboard, 0)
        val pager = dashboard.supportFragmentManager.fragments.first { it is MusicPagerFragment }.childFragmentManager
        val page = pager.findFragmentByTag("android:switcher:${R.id.frgMusic_viewPager}:0")!!
        // As the pager does with a page out of its range: the view goes, the fragment stays.
        pager.beginTransaction().detach(page).commitNow()
        // Sent while the page has no view, so its receiver must skip the update rather than touch
        // a list that is gone.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("localMusicBroadcast").putExtra("musicId", "music1").putExtra("action", "stop"))
        shadowOf(Looper.getMainLooper()).idle()
        // Reattaching builds a fresh view, which loads the list again.
        pager.beginTransaction().attach(page).commitNow()
        val available = tab(dashboard, 0)
        assertTrue(AppFlow.loopUntil { names(available).isNotEmpty() })
        // An exact list, so a rebuild that added rows to old ones would show each name twice and
        // fail.
        assertEquals(listOf("Soft Piano", "Warm Strings"), names(available))
    }

    @Test
    fun aPaidTrackShowsUnlockedAndDownloadsWithASubscription() {
        // With the monthly flag set, the paid track counts as unlocked.
        SubscriptionPrefs(app).setMonthlyInApp(true)
        val dashboard = openMusic()
        val warmStrings = row(tab(dashboard, 0), "Warm Strings")!!
        assertEquals(R.drawable.vector_unlocked_music, iconOf(warmStrings))
        click(warmStrings, R.id.frgMusic_imgDownloadMusic)
        // The download finishes asynchronously, so the Downloaded tab is polled until the track
        // appears.
        assertTrue(AppFlow.loopUntil { "Warm Strings" in names(tab(dashboard, 1)) })
    }

    // Job 2
    @Test
    fun downloadingAFreeTrackStoresItAndAddsItToDownloaded() {
        val dashboard = openMusic()
        val softPiano = row(tab(dashboard, 0), "Soft Piano")
        // Clicked directly rather than through click, so the progress indicator is checked before
        // any looping lets the download finish.
        assertTrue(softPiano!!.findViewById<View>(R.id.frgMusic_imgDownloadMusic).performClick())
        val progress = softPiano.findViewById<CircularProgressIndicator>(R.id.frgMusic_downloadProgress)
        assertEquals(View.VISIBLE, progress.visibility)
        val file = File(app.filesDir, "audio/music1.ogg")
        assertTrue(AppFlow.loopUntil { "Soft Piano" in names(tab(dashboard, 1)) })
        // The same bytes the stubs' storage server serves, found under the storage.root system
        // property.
        val sample = File(System.getProperty("storage.root"), "oceansounds-sample/audio/music1.ogg")
        assertTrue(file.readBytes().contentEquals(sample.readBytes()))
        // The indicator ends at the byte count: a 4 096-byte sample leaves currentProgress at
        // 4096.0.
        assertEquals(sample.length().toDouble(), progress.currentProgress, 0.0)
        val stored = RoomDbHelper.getDatabase().musicDao.getFavouriteMusics()!!
        // Exactly one downloaded row, pointing at the stored file.
        assertEquals(listOf(file.path), stored.map { it.localPathSound })
    }

    @Test
    fun aRewardedDownloadRunsOnceThoughBothTabsHeardTheAd() {
        val dashboard = openMusic()
        // Showing tab 1 creates the Downloaded page as well, so both pages' receivers hear the ad
        // broadcasts.
        tab(dashboard, 1)
        val done = AppFlow.record("musicDownloadComplete")
        val track = RoomDbHelper.getDatabase().musicDao.getMusics()!!.first { it.name == "Soft Piano" }
        val broadcasts = LocalBroadcastManager.getInstance(app)
        // Sends what the ad flow would: the track and its row position, then the reward.
        broadcasts.sendBroadcast(Intent("showRewardedAd").putExtra("musics", track).putExtra("position", 0))
        broadcasts.sendBroadcast(Intent("rewardCompleted"))
        assertTrue(AppFlow.loopUntil { done.isNotEmpty() })
        // Gives a second download, had one started, time to finish and broadcast before the
        // results are counted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // A single completion, in state downloaded, proves the download ran once.
        assertEquals(listOf("downloaded"), done.map { it.getStringExtra("musicDownloadState") })
    }

    @Test
    fun theDownloadGateStopsOfflinePaidWithoutSubscriptionAndFreePastTheQuota() {
        val now = Timestamp(System.currentTimeMillis())
        // Two downloads used, with the saved weekday set to the day after today (Saturday, 6,
        // wraps to Sunday, 0) and the saved hour to this hour; in that state the test expects a
        // free download to be refused.
        SubscriptionPrefs(app).apply { musicDownloadCount = 2; savedDay = (now.day + 1) % 7; savedHour = now.hours }
        val dashboard = openMusic()
        val available = tab(dashboard, 0)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        // With no active network the gate answers with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(row(available, "Soft Piano"), R.id.frgMusic_imgDownloadMusic)
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast())
        // Restored, so the next two taps reach the subscription and quota checks.
        shadowOf(connectivity).setActiveNetworkInfo(online)

        click(row(available, "Warm Strings"), R.id.frgMusic_imgDownloadMusic)
        // A paid track without a subscription opens the subscription screen.
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)

        click(row(available, "Soft Piano"), R.id.frgMusic_imgDownloadMusic)
        // A free track past the quota raises a dialog instead of a download.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btnAvailSubs).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        // No download began: that would have made filesDir/audio.
        assertFalse(File(app.filesDir, "audio").exists())
    }

    // Job 3
    @Test
    fun aDownloadedTrackPlaysAndPausesThroughTheService() {
        seedDownloadedTrack()
        val dashboard = openMusic()
        val downloaded = tab(dashboard, 1)
        // The tap must have started the service, or the !! fails.
        val service = click(row(downloaded, "Tide Song"), R.id.frgMusic_imgPlayMusic)!!
        assertEquals("play", MusicPlayerService.musicState)
        // currentMusic is the seeded row, whose first field is mine.
        assertEquals("mine", MusicPlayerService.currentMusic!!.categoryId)
        assertTrue(service.musicPlayer!!.isPlaying())
        // The row swaps play for pause only once the service's state broadcast has been handled.
        assertTrue(AppFlow.loopUntil { row(downloaded, "Tide Song")!!.findViewById<View>(R.id.frgMusic_imgPauseMusic).isShown })

        click(row(downloaded, "Tide Song"), R.id.frgMusic_imgPauseMusic)
        assertEquals("stop", MusicPlayerService.musicState)
        // Pausing a track reports stop and clears currentMusic.
        assertNull(MusicPlayerService.currentMusic)
        assertTrue(AppFlow.loopUntil { row(downloaded, "Tide Song")!!.findViewById<View>(R.id.frgMusic_imgPlayMusic).isShown })
    }

    @Test
    fun aTrackNotOnDiskStreamsAPreview() {
        val dashboard = openMusic()
        // Recording starts before the tap, so no broadcast sent during it is lost.
        val exo = AppFlow.record("intentMusicExo")
        val states = AppFlow.record("localMusicBroadcast")
        val available = tab(dashboard, 0)
        assertTrue(row(available, "Soft Piano")!!.findViewById<View>(R.id.frgMusic_imgPlayMusic).performClick())
        // Read before delivery: the last service start from the tap carries the STOP_MEDIA checked
        // below, while the preview itself goes out as an intentMusicExo broadcast.
        val stop = shadowOf(app).allStartedServices.last()
        AppFlow.deliverServiceIntents()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one playExo, for music1.
        assertEquals(listOf("music1" to "playExo"), exo.map { it.getStringExtra("musicId") to it.getStringExtra("action") })
        assertEquals(MediaAction.STOP_MEDIA, (stop.getSerializableExtra("mediaActionModel") as MediaActionModel).mediaAction)
        // The preview buffers, then streams from the stubs' Storage download server and plays.
        val actions = { states.filter { it.getStringExtra("musicId") == "music1" }.map { it.getStringExtra("action") } }
        assertTrue(AppFlow.loopUntil { "play" in actions() })
        // distinct keeps first occurrences in order, so buffer must come before play.
        assertEquals(listOf("buffer", "play"), actions().distinct().take(2))
    }

    // Job 4
    @Test
    fun theSeekbarSetsTheVolumeAndDeleteRemovesTheTrackFromDownloaded() {
        seedDownloadedTrack()
        val dashboard = openMusic()
        val downloaded = tab(dashboard, 1)
        val service = click(row(downloaded, "Tide Song"), R.id.frgMusic_imgPlayMusic)!!
        // Waits for the seekbar, which shows only on a playing row.
        AppFlow.loopUntil { row(downloaded, "Tide Song")!!.findViewById<View>(R.id.frgMusic_musicSeekbar).isShown }
        val seekbar = row(downloaded, "Tide Song")!!.findViewById<SeekBar>(R.id.frgMusic_musicSeekbar)
        drag(seekbar, 0.2f)
        // The new volume reaches the service as an intent, so it must be delivered before the
        // volume is read.
        AppFlow.deliverServiceIntents()
        // Below 50, so the drag moved the progress down.
        assertTrue(seekbar.progress < 50)
        // The player's volume equals the seekbar's progress, with no scaling between them.
        assertEquals(seekbar.progress, service.musicPlayer!!.getVolume())

        click(row(downloaded, "Tide Song"), R.id.frgMusic_imgDeleteMusic)
        // Deleting the playing track stops it.
        assertEquals("stop", MusicPlayerService.musicState)
        assertTrue(AppFlow.loopUntil { "Tide Song" !in names(downloaded) })
        // The delete removes the database row too, not just the list entry.
        assertTrue(RoomDbHelper.getDatabase().musicDao.getFavouriteMusics()!!.isEmpty())
    }
}
