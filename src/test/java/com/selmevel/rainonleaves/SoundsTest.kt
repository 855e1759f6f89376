/*
 * Tests the sound lists, playback through MusicPlayerService, downloads, the detail screen and the
 * toolbar under Robolectric. Local categories come from Room, and online ones come from the data
 * file named by the "firestore.data" system property and the files under "storage.root". Each test
 * finds a row by its name text inside a RecyclerView and taps a control. It then checks either the
 * service intents queued on the application, with started and model, or, after deliver hands them
 * to the service and runs the looper, the service's static state and the row icons. layoutNow
 * forces a layout so a row is rebound from changed data before its icons are read. Any system
 * property a test changes is restored in a finally block.
 */
package com.selmevel.rainonleaves

import android.Manifest
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.relaxsoul.oceansounds.R
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.categories.CategoriesPagerFragment
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.detailActivity.SoundDetailActivity
import com.selmevel.rainonleaves.ui.firebaseMusic.MusicPagerFragment
import com.selmevel.rainonleaves.ui.sounds.soundCategories.CategoryFragment
import com.selmevel.rainonleaves.ui.subscription.SubscriptionActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.sql.Timestamp
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SoundsTest {
    /**
     * These getters read again on each access, so every test sees its own application and
     * database.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = RoomDbHelper.getDatabase()
    /**
     * The sample folder holds the source files that downloaded copies are compared with byte for
     * byte.
     */
    private val sample = File("stubs/sample/storage/oceansounds-sample")

    /** Robolectric's MediaPlayer plays what it knows: the local sounds (and downloads, see [download]). */
    @Before
    fun knownAudio() {
        for (i in 1..2) playable("android.resource://${app.packageName}/raw/local_sound_$i")
    }

    /**
     * MediaInfo(60_000, 0) gives a 60 s duration and no preparation delay, so a play can prepare
     * at once.
     */
    private fun playable(source: String) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(60_000, 0))

    /** Runs what the main looper has due, moving its clock a little (AppFlow.loopUntil { true } returns at once). */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Only attached children of every RecyclerView are searched, which means rows now laid out.
     * The safe call skips children without a name view, and first throws when no row matches.
     */
    private fun row(root: View, name: String): View = AppFlow.views(root).filterIsInstance<RecyclerView>()
        .flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        .first { it.findViewById<TextView>(R.id.textView_musicSubCategoriesFragment_txvMusicCategoryName)?.text == name }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * isShown checks the parent chain's visibility. getGlobalVisibleRect is false when the view is
     * clipped off screen.
     */
    private fun onScreen(view: View) = view.isShown && view.getGlobalVisibleRect(Rect())

    /**
     * Only the view's own visibility is read, not that of its parents.
     */
    private fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun tab(dashboard: DashboardActivity, index: Int) {
        // select() changes tab without a tap, and idle then lets the switch settle.
        dashboard.findViewById<TabLayout>(R.id.dashboardTabLayout).getTabAt(index)!!.select()
        idle()
    }

    private fun title(dashboard: DashboardActivity) =
        dashboard.findViewById<TextView>(R.id.textView_templateToolbar_titleToolbar).text.toString()

    private fun wallpaper(id: String) =
        listOf("localCategory", "cat1", "cat2").flatMap { db.wallpaperDao.getWallpapers(it)!! }.first { it.wallpapersId == id }

    /** The service intents started since the last delivery, read before they are delivered. */
    private fun started(): List<Intent> = shadowOf(app).allStartedServices

    private fun model(intent: Intent) = intent.getSerializableExtra("mediaActionModel") as MediaActionModel

    private fun deliver() {
        // !! fails the test when AppFlow.deliverServiceIntents returns null. idle then runs what
        // the delivery posted.
        AppFlow.deliverServiceIntents()!!
        idle()
    }

    /**
     * Lays the list out now, as the next frame would, so a row shows a state that is soon over. The
     * list's item ids hash the whole item, so a row whose item changed since its last bind is bound
     * again from it: after a download, whichever of the sound and the image finished last.
     */
    private fun layoutNow(row: View) {
        // The row's parent is the RecyclerView itself.
        val list = row.parent as View
        list.requestLayout()
        // Measuring at the list's current exact size keeps its bounds, so the pass only rebinds
        // the changed rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.right, list.bottom)
    }

    /** The user downloads [name] from the online tab with the storage permission granted. */
    private fun download(dashboard: DashboardActivity, name: String, id: String) {
        // Permissions are granted first, so the tap downloads instead of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        row(dashboard.window.decorView, name).findViewById<View>(R.id.imgDownloadSound).performClick()
        // The wait ends only when both the audio path and the image path are stored in Room.
        // assertTrue fails if the loop gives up.
        assertTrue(AppFlow.loopUntil { wallpaper(id).localPathSound != "" && wallpaper(id).localPathWallpaper != "" })
        idle()
        layoutNow(row(dashboard.window.decorView, name))
        // Registers the new file with the MediaPlayer shadow so later play taps can prepare it.
        playable(wallpaper(id).localPathSound)
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun categoriesLocalFromRoomOnlineFromFirestoreCachedWithOnePagePerCategory() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        assertEquals("Ocean Sounds", title(dashboard))
        assertTrue(AppFlow.visibleTexts(root).containsAll(listOf("Calm Tone", "Soft Surf")))

        // The online tab read the package's categories and their WALLPAPER documents and cached them.
        assertEquals(listOf("cat1", "cat2"), db.categoryDao.findCachedCategories("localCategory")!!.map { it.categoryId })
        assertEquals(listOf("wp1", "wp2"), db.wallpaperDao.getWallpapers("cat1")!!.map { it.wallpapersId })
        assertEquals(listOf("wp3", "wp4"), db.wallpaperDao.getWallpapers("cat2")!!.map { it.wallpapersId })

        tab(dashboard, 1)
        assertEquals("Rain", title(dashboard))
        // An online row's picture comes from the stubs' Storage download server, over the placeholder colour.
        val picture = row(root, "Light Rain").findViewById<ImageView>(R.id.imageView_templateMusicCategoriesLoadedInViewPager_musicWallpaper)
        assertTrue(AppFlow.loopUntil { picture.drawable != null && picture.drawable !is ColorDrawable })
        // Of the two category pagers, the test takes the second match as the online tab's.
        val pager = AppFlow.views(root).filterIsInstance<ViewPager>().filter { it.id == R.id.viewPager_categoriesFragment_categoriesPager }[1]
        // Two online categories give two pages and two indicator dots.
        assertEquals(2, pager.adapter!!.count)
        val dots = AppFlow.views(root).filter { it.id == R.id.tabLayout_categoriesFragment_tabDotsIndicator }[1] as ViewGroup
        assertEquals(2, dots.childCount)

        // Paging to the second category changes the toolbar title and the dashboard's background
        // image.
        pager.currentItem = 1
        idle()
        assertEquals("Ocean", title(dashboard))
        // backgroundUrl is private, so it is read through reflection.
        val background = DashboardActivity::class.java.getDeclaredField("backgroundUrl").apply { isAccessible = true }
        assertEquals("http://localhost:9199/v0/b/oceansounds-sample/o/images%2Fcat2.jpg?alt=media", background.get(dashboard))
        assertTrue(AppFlow.visibleTexts(root).containsAll(listOf("Calm Shore", "Deep Ocean")))
    }

    @Test
    fun offlineTheOnlineTabShowsTheCachedCategories() {
        // The first start fills the cache while online. With the network then removed, the second
        // start must show the cached categories.
        AppFlow.start()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(null)
        val dashboard = AppFlow.start().get()
        tab(dashboard, 1)
        assertEquals("Rain", title(dashboard))
        val online = AppFlow.views(dashboard.window.decorView).filterIsInstance<ViewPager>()
            .filter { it.id == R.id.viewPager_categoriesFragment_categoriesPager }[1]
        assertEquals(2, online.adapter!!.count)
        // The names from both cached categories are found in the pager, so both pages were built
        // from the cache.
        assertTrue(AppFlow.visibleTexts(online).containsAll(listOf("Light Rain", "Rain on Leaves", "Calm Shore", "Deep Ocean")))
    }

    @Test
    fun anOnlineLoadWithNoCategoriesStopsTheSpinner() {
        val data = System.getProperty("firestore.data")
        // Points the data at an empty JSON object, so the online query finds no categories.
        System.setProperty("firestore.data", File(app.cacheDir, "empty.json").apply { writeText("{}") }.path)
        try {
            val dashboard = AppFlow.start().get()
            tab(dashboard, 1)
            val pages = fragments(dashboard.supportFragmentManager).filterIsInstance<CategoriesPagerFragment>()
            // There are two pager fragments, the local one and the online one. Neither may still
            // show its spinner.
            assertEquals(2, pages.size)
            assertFalse(pages.any { it.requireView().findViewById<View>(R.id.imgProgress).visibility == View.VISIBLE })
        } finally {
            System.setProperty("firestore.data", data)
        }
    }

    @Test
    fun anOnlineLoadAnsweringAfterItsViewWentIsIgnored() {
        val dashboard = AppFlow.start().get()
        // The online page is picked as the one whose categories include cat1.
        val online = fragments(dashboard.supportFragmentManager).filterIsInstance<CategoriesPagerFragment>().first { page -> page.categories.any { it.categoryId == "cat1" } }
        val manager = online.requireFragmentManager()
        // Each step is committed synchronously in its own transaction, so the steps apply in the
        // order given.
        fun run(vararg steps: (FragmentTransaction) -> Unit) = steps.forEach { manager.beginTransaction().also(it).commitNow() }
        // Its view comes back and loads again, and goes, as a pager's page out of reach does, before the answer.
        run({ it.detach(online) }, { it.attach(online) }, { it.detach(online) })
        // idle lets the pending answer arrive after the view is gone. The test passes as long as
        // that handling does not throw.
        idle()
        run({ it.attach(online) })
        tab(dashboard, 1)
        // After reattaching, the online tab still selects and shows its title.
        assertEquals("Rain", title(dashboard))

        // Loading again, its queries fail, and it is gone before the failure arrives.
        val data = System.getProperty("firestore.data")
        // Points the data at a file that does not exist, so the queries fail.
        System.setProperty("firestore.data", File(app.cacheDir, "missing.json").path)
        try {
            run({ it.detach(online) }, { it.attach(online) }, { it.remove(online) })
            idle()
        } finally {
            System.setProperty("firestore.data", data)
        }
    }

    @Test
    fun playAndPauseALocalSoundThroughTheServiceAndPreviewAnOnlineOne() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        // stop is the global stop icon in the toolbar, which shows only while something plays.
        val stop = dashboard.findViewById<View>(R.id.img_pause_sound)

        row(root, "Calm Tone").findViewById<View>(R.id.imgPlaySound).performClick()
        // The last intent queued is read before deliver hands it over.
        val play = started().last()
        assertEquals("play", play.action)
        assertEquals(MediaCategory.WALLPAPER, model(play).categoryActions)
        assertEquals(MediaAction.PLAY_MEDIA, model(play).mediaAction)
        deliver()
        // After delivery, the service's static state names the local wallpaper now playing.
        assertEquals("play", MusicPlayerService.wallpaperState)
        assertEquals("local_wallpaper_1", MusicPlayerService.currentWallpaper!!.wallpapersId)
        assertTrue(shown(row(root, "Calm Tone"), R.id.imgPauseSound))
        assertEquals(View.VISIBLE, stop.visibility)

        // The pause icon queues an intent with the action "stop".
        row(root, "Calm Tone").findViewById<View>(R.id.imgPauseSound).performClick()
        assertEquals("stop", started().last().action)
        deliver()
        assertEquals("stop", MusicPlayerService.wallpaperState)
        assertTrue(shown(row(root, "Calm Tone"), R.id.imgPlaySound))
        assertEquals(View.GONE, stop.visibility)

        // Not downloaded: the row asks for a preview stream and shows the buffering spinner.
        tab(dashboard, 1)
        val seen = mutableListOf<String>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each broadcast is recorded as "action:extra action:wallpaperId".
                seen += "${intent.action}:${intent.getStringExtra("action")}:${intent.getStringExtra("wallpaperId")}"
                if (intent.action == "updateStates") {
                    val light = row(root, "Light Rain")
                    // The buffering spinner is brief, so the row is laid out inside the receiver
                    // and checked before a later state replaces it.
                    layoutNow(light)
                    if (shown(row(root, "Light Rain"), R.id.imgBufferSound)) seen += "spinner"
                }
            }
        }, IntentFilter().apply { addAction("intentExo"); addAction("updateStates") })
        row(root, "Light Rain").findViewById<View>(R.id.imgPlaySound).performClick()
        // Runs the tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
        // The first three entries must come in this order: the preview request, the buffer state,
        // then the spinner seen on the row.
        assertEquals(listOf("intentExo:playExo:wp1", "updateStates:buffer:wp1", "spinner"), seen.take(3))
    }

    @Test
    fun aSoundPageWithoutItsViewIgnoresStateBroadcastsAndHearsThemOnceShownAgain() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        // The local page loses its view and stays, as a pager does with a page out of reach.
        val local = fragments(dashboard.supportFragmentManager).filterIsInstance<CategoryFragment>().first { it.category.categoryId == "localCategory" }
        // Detaching removes the page's view but keeps the fragment, so the state broadcasts from
        // the online preview reach a page with no view.
        local.requireFragmentManager().beginTransaction().detach(local).commitNow()
        tab(dashboard, 1)
        row(root, "Light Rain").findViewById<View>(R.id.imgPlaySound).performClick()
        idle()

        tab(dashboard, 0)
        local.requireFragmentManager().beginTransaction().attach(local).commitNow()
        idle()
        // Once reattached, the local page reacts to a play again, and its row shows the pause
        // icon.
        row(root, "Calm Tone").findViewById<View>(R.id.imgPlaySound).performClick()
        deliver()
        assertTrue(shown(row(root, "Calm Tone"), R.id.imgPauseSound))
    }

    @Test
    fun downloadAFreeSoundAsksForStorageThenFetchesItsOggAndImageWithTheRing() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        tab(dashboard, 1)

        row(root, "Light Rain").findViewById<View>(R.id.imgDownloadSound).performClick()
        // The first tap without permissions asks for write, then read storage access, and
        // downloads nothing.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            shadowOf(dashboard).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("", wallpaper("wp1").localPathSound)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        row(root, "Light Rain").findViewById<View>(R.id.imgDownloadSound).performClick()
        // A layout right after the tap catches the progress ring before the download completes.
        layoutNow(row(root, "Light Rain"))
        assertTrue(shown(row(root, "Light Rain"), R.id.progressDownloadingSound))

        assertTrue(AppFlow.loopUntil { wallpaper("wp1").localPathSound != "" && wallpaper("wp1").localPathWallpaper != "" })
        idle()
        layoutNow(row(root, "Light Rain"))
        // The audio is stored as audio/<id>.ogg under the app's files folder.
        assertEquals(File(app.filesDir, "audio/wp1.ogg").path, wallpaper("wp1").localPathSound)
        assertArrayEquals(File(sample, "audio/wp1.ogg").readBytes(), File(wallpaper("wp1").localPathSound).readBytes())
        assertArrayEquals(File(sample, "images/wp1.jpg").readBytes(), File(wallpaper("wp1").localPathWallpaper).readBytes())
        val light = row(root, "Light Rain")
        // Once done, the row drops the ring and the download icon and offers volume, delete and
        // play.
        assertFalse(shown(light, R.id.progressDownloadingSound) || shown(light, R.id.imgDownloadSound))
        assertTrue(shown(light, R.id.imgSoundVolume) && shown(light, R.id.imgDeleteSound) && shown(light, R.id.imgPlaySound))
    }

    @Test
    fun theDownloadGateRefusesOfflineAPaidSoundWithoutSubscriptionAndPastTheQuota() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        tab(dashboard, 1)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is kept so it can be restored after the offline check.
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        row(root, "Light Rain").findViewById<View>(R.id.imgDownloadSound).performClick()
        assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast())
        shadowOf(manager).setActiveNetworkInfo(network)

        // Rain on Leaves is a paid sound, so without a subscription the tap opens the subscription
        // screen.
        row(root, "Rain on Leaves").findViewById<View>(R.id.imgDownloadSound).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)

        // Four downloads counted and the window not over yet (it ends at the next hour today).
        val now = Timestamp(System.currentTimeMillis())
        // Stores a count of 4 with the window set to end one hour after the current hour, so the
        // next download is over the quota.
        SubscriptionPrefs(app).apply { audioDownloadCount = 4; savedDay = now.day; savedHour = now.hours + 1 }
        row(root, "Light Rain").findViewById<View>(R.id.imgDownloadSound).performClick()
        // The quota dialog shows a button to subscribe.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.findViewById(R.id.btnAvailSubs))
        idle()
        assertEquals("", wallpaper("wp1").localPathSound)
        // After the refusal, no path is stored and no file is written.
        assertFalse(File(app.filesDir, "audio/wp1.ogg").exists())
    }

    @Test
    fun setTheVolumeOfADownloadedSoundThenDeleteIt() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        tab(dashboard, 1)
        download(dashboard, "Light Rain", "wp1")

        row(root, "Light Rain").findViewById<View>(R.id.imgSoundVolume).performClick()
        val seekBar = row(root, "Light Rain").findViewById<SeekBar>(R.id.soundSeekbar)
        assertTrue(seekBar.isShown)
        // Calls the listener as a user drag (fromUser true) to 80.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 80, true)
        val volume = started().last()
        assertEquals("updateVolume", volume.action)
        assertEquals("wp1", volume.getStringExtra("wallpaperId"))
        // The default of -1 makes a missing extra fail the check.
        assertEquals(80, volume.getIntExtra("updateSoundVolume", -1))
        // The new volume is also saved on the Room row.
        assertEquals(80, wallpaper("wp1").seekbarProgress)

        row(root, "Light Rain").findViewById<View>(R.id.imgDeleteSound).performClick()
        val delete = started().last()
        assertEquals("delete", delete.action)
        assertEquals("wp1", delete.getStringExtra("wallpaperId"))
        deliver()
        // Delivering the delete clears the stored audio path, and the row goes back to download
        // and play.
        assertEquals("", wallpaper("wp1").localPathSound)
        val light = row(root, "Light Rain")
        assertTrue(shown(light, R.id.imgDownloadSound) && shown(light, R.id.imgPlaySound))
        assertFalse(shown(light, R.id.imgDeleteSound) || shown(light, R.id.imgSoundVolume))
    }

    @Test
    fun aSoundWhoseAudioFailsToDownloadShowsItsDownloadIconAgainNotTheControls() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        tab(dashboard, 1)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val events = FirebaseAnalytics.getInstance(app).loggedEvents
        // Counts the DOWNLOAD analytics events so far, so failed attempts can be shown to add
        // none.
        val notices = events.count { it.second?.getString("STATE") == "DOWNLOAD" }
        // The storage has the sound's picture but not its audio; the user tries twice.
        val storage = System.getProperty("storage.root")
        // Copies only the picture into a fresh storage root, so the audio fetch fails while the
        // image fetch succeeds.
        File(sample, "images/wp1.jpg").copyTo(File(app.cacheDir, "storage/oceansounds-sample/images/wp1.jpg"))
        System.setProperty("storage.root", File(app.cacheDir, "storage").path)
        try {
            // Two attempts show that a retry after a failure ends the same way.
            for (attempt in 1..2) {
                val toasts = ShadowToast.shownToastCount()
                row(root, "Light Rain").findViewById<View>(R.id.imgDownloadSound).performClick()
                // The wait needs both a new toast and the image path, so the audio failure and the
                // image success have both arrived.
                assertTrue(AppFlow.loopUntil { ShadowToast.shownToastCount() > toasts && wallpaper("wp1").localPathWallpaper != "" })
                idle()
                layoutNow(row(root, "Light Rain"))
                val light = row(root, "Light Rain")
                assertTrue(shown(light, R.id.imgDownloadSound) && shown(light, R.id.imgPlaySound))
                assertFalse(shown(light, R.id.imgDeleteSound) || shown(light, R.id.imgSoundVolume) || shown(light, R.id.progressDownloadingSound))
            }
        } finally {
            System.setProperty("storage.root", storage)
        }
        // Failed downloads log no DOWNLOAD event.
        assertEquals(notices, events.count { it.second?.getString("STATE") == "DOWNLOAD" })
        // With the storage root restored, the same sound now downloads fully.
        download(dashboard, "Light Rain", "wp1")
    }

    /** A tap on the row of [name] opens its detail screen, which the host then starts. */
    private fun detail(dashboard: DashboardActivity, name: String): SoundDetailActivity {
        row(dashboard.window.decorView, name).findViewById<View>(R.id.view_templateMusicCategories_clickableView).performClick()
        // The detail screen is started for a result. The test builds it from that intent and idles
        // so it can load.
        val open = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(SoundDetailActivity::class.java.name, open.intent.component!!.className)
        return Robolectric.buildActivity(SoundDetailActivity::class.java, open.intent).setup().get().also { idle() }
    }

    @Test
    fun aLocalSoundsDetailSetsItsDrawableAsTheWallpaper() {
        val detail = detail(AppFlow.start().get(), "Calm Tone")
        detail.findViewById<View>(R.id.detailScreen_setWallpaper).performClick()
        assertEquals("Calm Tone applied to your home screen", ShadowToast.getTextOfLatestToast())
        // The system wallpaper bitmap is now set.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun soundDetailPlaysSetsVolumeFadesSetsTheWallpaperAndReturnsItsStateToTheList() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        tab(dashboard, 1)
        download(dashboard, "Light Rain", "wp1")

        val detail = detail(dashboard, "Light Rain")
        assertEquals("Light Rain", detail.findViewById<TextView>(R.id.textView_soundDetailActivity_soundName).text)
        val image = detail.findViewById<ImageView>(R.id.imageView_soundDetailActivity_imageWallpaper)
        // Waits until the real image has replaced the placeholder colour.
        assertTrue(AppFlow.loopUntil { image.drawable != null && image.drawable !is ColorDrawable })

        detail.findViewById<View>(R.id.imageView_soundDetailActivity_playPauseSound).performClick()
        val play = started().last()
        assertEquals("play" to MediaAction.PLAY_MEDIA, play.action to model(play).mediaAction)
        deliver()
        assertEquals("wp1", MusicPlayerService.currentWallpaper!!.wallpapersId)
        assertEquals("play", MusicPlayerService.wallpaperState)

        detail.findViewById<View>(R.id.activitySound_icVolume).performClick()
        val seekBar = detail.findViewById<SeekBar>(R.id.activitySound_soundSeekbar)
        assertTrue(seekBar.isShown)
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30, true)
        assertEquals("updateVolume" to 30, started().last().let { it.action to it.getIntExtra("updateSoundVolume", -1) })
        assertEquals(30, wallpaper("wp1").seekbarProgress)

        // The controls fade 7 s after the last touch and come back on a tap.
        val controls = detail.findViewById<View>(R.id.linearLayout_soundDetailActivity_linLayoutSettingTexts)
        // Eight seconds is past the 7 s fade, so the controls are invisible by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertEquals(View.INVISIBLE, controls.visibility)
        image.performClick()
        assertEquals(View.VISIBLE, controls.visibility)

        detail.findViewById<View>(R.id.detailScreen_setWallpaper).performClick()
        assertEquals("Light Rain applied to your home screen", ShadowToast.getTextOfLatestToast())
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))

        // Back finishes the detail screen. The list row still shows pause because the sound keeps
        // playing, and the toolbar stop icon stays visible.
        detail.onBackPressed()
        idle()
        assertTrue(detail.isFinishing)
        val light = row(root, "Light Rain")
        assertTrue(shown(light, R.id.imgPauseSound))
        assertEquals(View.VISIBLE, dashboard.findViewById<View>(R.id.img_pause_sound).visibility)
    }

    @Test
    fun toolbarGlobalStopPlaylistToggleAndBackTwiceToClose() {
        val dashboard = AppFlow.start().get()
        val root = dashboard.window.decorView
        val stop = dashboard.findViewById<View>(R.id.img_pause_sound)
        val playlist = dashboard.findViewById<View>(R.id.imageView_templateToolbar_imgMusicPlaylist)
        val bar = Rect().also { dashboard.findViewById<View>(R.id.textView_templateToolbar_titleToolbar).getGlobalVisibleRect(it) }
        // The toolbar is on screen under the immersive mode, and the content starts below it.
        assertTrue(dashboard.supportActionBar!!.isShowing && onScreen(playlist) && !bar.isEmpty)
        // The content frame's visible top must not sit above the toolbar's bottom.
        assertTrue(Rect().also { dashboard.findViewById<View>(R.id.frameLayout_dashboardActivity_fragmentFrame).getGlobalVisibleRect(it) }.top >= bar.bottom)
        row(root, "Calm Tone").findViewById<View>(R.id.imgPlaySound).performClick()
        deliver()
        assertTrue(onScreen(stop))
        assertTrue(wallpaper("local_wallpaper_1").isPlaying)

        stop.performClick()
        val all = model(started().last())
        // The global stop covers both categories with STOP_MEDIA.
        assertEquals(MediaCategory.BOTH to MediaAction.STOP_MEDIA, all.categoryActions to all.mediaAction)
        deliver()
        assertEquals("stop", MusicPlayerService.wallpaperState)
        // Stopping also clears the isPlaying flag on the Room row.
        assertFalse(wallpaper("local_wallpaper_1").isPlaying)
        assertEquals(View.GONE, stop.visibility)
        assertTrue(shown(row(root, "Calm Tone"), R.id.imgPlaySound))

        // The music pager is a top-level fragment, hidden until the playlist icon shows it.
        val music = dashboard.supportFragmentManager.fragments.first { it is MusicPagerFragment }
        playlist.performClick()
        idle()
        assertEquals("Music" to false, title(dashboard) to music.isHidden)
        playlist.performClick()
        idle()
        assertEquals("Ocean Sounds" to true, title(dashboard) to music.isHidden)

        dashboard.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        // Eight seconds lets the exit window run out, so the next back only warns again. An
        // immediate second back then closes the dashboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        dashboard.onBackPressed()
        assertFalse(dashboard.isFinishing)
        dashboard.onBackPressed()
        assertTrue(dashboard.isFinishing)
    }
}
