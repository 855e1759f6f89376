/*
 * Drives the app under Robolectric from launch. start() clears statics left by earlier tests, runs
 * the splash until it records the dashboard's intent, and builds the dashboard from that intent.
 * Robolectric only records service starts and binds, so deliverServiceIntents creates one
 * MusicPlayerService and feeds it everything recorded; that instance is kept in a field that
 * freshProcess clears. Call start() first, then deliverServiceIntents right after each action that
 * reaches the service.
 */
package com.selmevel.rainonleaves

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.storage.DownloadServer
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.ui.SplashActivity
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.yarolegovich.discretescrollview.DiscreteScrollView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Runs the app from its start as the host does: SplashActivity, then the activity it opens. */
object AppFlow {

    /** Idles the main looper, moving its clock on, until [done] holds; false after 15 s of real time. */
    fun loopUntil(done: () -> Boolean): Boolean {
        // The limit is wall-clock time, not looper time: each pass moves the main looper's clock
        // 50 ms, so simulated minutes can pass long before 15 real seconds do.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            // Runs every task due within the next 50 ms of looper time; a post delayed by 1 s, for
            // example, runs on the 20th pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        return true
    }

    /**
     * The splash with the stubs' sample data and their Storage download server, until it opens the
     * dashboard; the dashboard, set up.
     */
    fun start(): ActivityController<DashboardActivity> {
        DownloadServer.start()
        // Must run before the splash is built, so the splash starts with a new database, broadcast
        // manager and service state rather than those of an earlier test.
        freshProcess()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        var next: Intent? = null
        // nextStartedActivity takes the recorded intent off Robolectric's list, so the lambda
        // keeps it in next. After 15 s, check throws IllegalStateException with this message.
        check(loopUntil { next = shadowOf(splash.get()).nextStartedActivity; next != null }) {
            "the splash never opened the dashboard"
        }
        check(next!!.component!!.className == DashboardActivity::class.java.name)
        // Built from the splash's own intent, so the dashboard sees the extras the splash put in
        // it.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return dashboard
    }

    /** Statics outlive a test in Robolectric's sandbox; a new process starts without them. */
    private fun freshProcess() {
        // With no controller left, the next deliverServiceIntents creates a new service instance,
        // as a new process would.
        service = null
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false)
        RoomDbHelper::class.java.getDeclaredField("singletonDb").apply { isAccessible = true }.set(null, null)
        // LocalBroadcastManager.getInstance builds a new instance when this is null, so receivers
        // registered by earlier tests go away with the old one.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Names ending in State are reset to an empty string and the others to null: musicState
        // becomes "" and currentMusic becomes null.
        for (name in listOf("currentWallpaper", "currentMusic", "currentMeditation", "wallpaperState",
                "musicState", "meditationState", "timerState")) {
            MusicPlayerService::class.java.getDeclaredField(name).apply { isAccessible = true }
                .set(null, if (name.endsWith("State")) "" else null)
        }
    }

    private var service: ServiceController<MusicPlayerService>? = null

    /**
     * The host's part for MusicPlayerService, which Robolectric only records: one instance, created
     * at the first start, gets every intent started since, and binds reach it; binds made before it
     * existed connect when it is created, as on a device. Robolectric records a bind as a start
     * too, so an intent bound right after it was started is one start. Call it right after the
     * action, before idling. Returns the service.
     */
    fun deliverServiceIntents(): MusicPlayerService? {
        val application = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(application)
        val component = ComponentName(application, MusicPlayerService::class.java)
        var previous: Intent? = null
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // The comparison is by identity, so an equal but separate Intent that was started
            // twice is delivered twice.
            if (intent === previous) continue
            previous = intent
            // Only the pass that creates the service connects the binds waiting for it; later
            // passes just deliver start commands.
            val created = service == null
            // Called straight, as ServiceController's create() and startCommand() would run the
            // main looper between them: on a device the start commands follow the creation at once.
            val controller = service ?: Robolectric.buildService(MusicPlayerService::class.java, intent).also { it.get().onCreate() }
            service = controller
            controller.get().onStartCommand(intent, 0, 0)
            if (created) {
                val binder = controller.get().onBind(intent)
                // Connections that are bound and not since unbound each hear of the service once:
                // bound [a, b, a] less unbound [b] leaves [a, a], which distinct turns into [a].
                shadow.setComponentNameAndServiceForBindService(component, binder)
                (shadow.boundServiceConnections - shadow.unboundServiceConnections.toSet()).distinct()
                    .forEach { connection -> connection.onServiceConnected(component, binder) }
            }
        }
        return service?.get()
    }

    /** The dashboard's timer tab, its wheels at 0 h 1 min, then Start, delivered to the service. */
    fun startOneMinuteTimer(dashboard: DashboardActivity): MusicPlayerService {
        val looper = shadowOf(Looper.getMainLooper())
        dashboard.findViewById<TabLayout>(com.relaxsoul.oceansounds.R.id.dashboardTabLayout).getTabAt(3)!!.select()
        looper.idleFor(Duration.ofMillis(1_000))
        // 24 * 300 = 7200 is a whole number of rounds of 24, giving 0 h; 60 * 130 + 1 = 7801 is
        // one past a whole round of 60, giving 1 min.
        dashboard.findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).scrollToPosition(24 * 300)
        dashboard.findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).scrollToPosition(60 * 130 + 1)
        looper.idleFor(Duration.ofMillis(500))
        dashboard.findViewById<View>(R.id.timerSelector_btnStart).performClick()
        looper.idleFor(Duration.ofMillis(500))
        return deliverServiceIntents()!!.also { looper.idle() }
    }

    /** [view] and every view under it, in layout order. */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** The local broadcasts of [actions] from now on, copied as they arrive: senders reuse their intents. */
    fun record(vararg actions: String) = mutableListOf<Intent>().also { got ->
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            // Copying keeps each entry as it was when received, even if the sender changes its
            // Intent afterwards. Entries appear only as the main looper dispatches the broadcasts.
            override fun onReceive(context: Context, intent: Intent) { got += Intent(intent) }
        }, IntentFilter().apply { actions.forEach { addAction(it) } })
    }

    /** The texts of the shown text views under [view], in layout order; [onScreen]: only those on the screen. */
    fun visibleTexts(view: View, onScreen: Boolean = false): List<String> = when {
        // isShown is false when this view or any ancestor is not visible. With onScreen set, a
        // view that is wholly clipped, for which getGlobalVisibleRect returns false, is dropped
        // together with its children.
        !view.isShown || onScreen && !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it), onScreen) }
        else -> emptyList()
    }
}
