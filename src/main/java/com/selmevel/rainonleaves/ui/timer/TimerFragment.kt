/*
 * Runs a countdown timer screen with two modes: a selector made of two scrolling pickers for hours
 * and minutes, and a countdown display with pause and reset buttons. Every timer change leaves the
 * fragment as a TimerActionModel in an intent to MusicPlayerService. Progress comes back as local
 * "updateTimer" broadcasts, whose tick values updateCountdownText renders. The mode to show is
 * chosen from the service's static timerState string, both when the view is created and in the
 * pause handler, and the paused value is kept in TimerPrefs so a new view can redraw it. onCreate
 * must run initHandler before setupScrollers uses the handler, and the receiver is registered only
 * between onStart and onStop.
 */
package com.selmevel.rainonleaves.ui.timer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.preferences.TimerPrefs
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.TimerAction
import com.selmevel.rainonleaves.service.model.TimerActionModel
import com.selmevel.rainonleaves.ui.ROLActivity
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.timer.model.HourTimeModel
import com.selmevel.rainonleaves.ui.timer.model.MinuteTimeModel
import com.selmevel.rainonleaves.ui.timer.picker.HoursAdapter
import com.selmevel.rainonleaves.ui.timer.picker.MinutesAdapter
import com.selmevel.rainonleaves.viewHelper.ItemStyler
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.Pivot
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

/**
 * Holds the picker data, the last known remaining time, the adapters and the handler, and moves
 * the views between selector and countdown layouts with short view animations.
 */
class TimerFragment : Fragment() {

        companion object Factory  {
            /**
             * Returns a new fragment with no arguments, so all of its state comes from the service
             * and TimerPrefs when the view is built.
             */
            fun newInstance(): TimerFragment {
                    return TimerFragment()
            }
        }

    /**
     * The same two lists are cleared and refilled on each setupAdapters call, so rebuilding the
     * adapters never adds duplicate entries.
     */
    private val hourItems: ArrayList<HourTimeModel> = ArrayList<HourTimeModel>()
    private val minuteItems : ArrayList<MinuteTimeModel> = ArrayList<MinuteTimeModel>()
    /**
     * Both are assigned in initHandler from onCreate, so setupScrollers and onStop must not run
     * before onCreate.
     */
    lateinit var handler : Handler
    lateinit var runnable : Runnable

    /**
     * Last remaining time in milliseconds, taken from a broadcast tick or from TimerPrefs; the
     * pause click saves it and a resume click sends it to the service.
     */
    private var timeInMillis: Long = 0

    fun setTimeInMillis(time:Long){
        timeInMillis = time
    }

    fun getTimeInMillis(): Long{
        return timeInMillis
    }

    /**
     * Receives the service's "updateTimer" broadcasts while the fragment is started, and keeps the
     * pause button label and the countdown digits in step with the service.
     */
    private val updateReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent) {

            // Timer action values other than "startTime" and "pauseTime" are ignored, so no view
            // is touched for them.
            when(intent.getStringExtra("timerAction")){
                "startTime" -> {
                    requireView().findViewById<TextView>(R.id.txvPauseTime).setText("pause")
                    // A missing extra reads as 0L, which renders as 00m 00s because hours is zero.
                    val millis = intent.getLongExtra("timerInMillis", 0L)

                    timeInMillis = millis
                    // Example: 5,430,000 ms gives 5430 % 60 = 30 seconds, 90 % 60 = 30 minutes and
                    // 1 % 24 = 1 hour. Because of the % 24, any time of 24 hours or more shows
                    // only the remainder.
                    val seconds = (millis / 1000).toInt() % 60
                    val minutes = ((millis / (1000 * 60)) % 60).toInt()
                    val hours = ((millis / (1000 * 60 * 60)) % 24).toInt()
                    updateCountdownText(hours, minutes, seconds)
                }
                "pauseTime" -> {
                    requireView().findViewById<TextView>(R.id.txvPauseTime).setText("start")
                }
            }
        }
    }



    /**
     * Builds the 24 hour entries, 0 through 23, in the shared list and returns that same list for
     * the adapter.
     */
    private fun createHourItems(): ArrayList<HourTimeModel> {
        hourItems.clear()
        for (i in 0..23) {
            hourItems.add(HourTimeModel(i))
        }
        return hourItems
    }

    /**
     * Builds the 60 minute entries, 0 through 59, in the shared list and returns that same list.
     */
    private fun createMinuteItems(): ArrayList<MinuteTimeModel> {
        minuteItems.clear()
        for (i in 0..59) {
            minuteItems.add(MinuteTimeModel(i))
        }
        return minuteItems
    }

    /**
     * Gives both pickers the same scale transform, fling behaviour and ItemStyler listener, then
     * schedules a delayed smooth scroll to position 8000. The isNotEmpty checks mean the scroll is
     * posted only after setupAdapters has filled the lists.
     */
    private fun setupScrollers(){
        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList)
            .setItemTransformer(
                ScaleTransformer.Builder()
                    .setMaxScale(2.25f)
                    .setMinScale(1.0f)
                    .setPivotX(Pivot.X.CENTER)
                    .setPivotY(Pivot.Y.CENTER)
                    .build()
            )

        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).setSlideOnFling(true)

        // The same threshold value of 400 is set on both pickers.
        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).setSlideOnFlingThreshold(400)
        // The hours scroll goes through the fragment's handler, so onStop can cancel it with
        // removeCallbacks.
        if(hourItems.isNotEmpty()){
            handler.postDelayed(runnable, 400)
        }



        // A listener is added on every call, and this method runs again from animateReset and
        // onHiddenChanged.
        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).addScrollStateChangeListener(ItemStyler())

        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList)
            .setItemTransformer(
                ScaleTransformer.Builder()
                    .setMaxScale(2.25f)
                    .setMinScale(1.0f)
                    .setPivotX(Pivot.X.CENTER)
                    .setPivotY(Pivot.Y.CENTER)
                    .build()
            )

        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).setSlideOnFling(true)

        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).setSlideOnFlingThreshold(400)
        // The minutes scroll is posted on the view itself rather than through the handler, and it
        // reads view through a null-safe call so that nothing happens if the view is gone by then.
        if(minuteItems.isNotEmpty()){
            requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).postDelayed(object : Runnable {
                override fun run() {
                    view?.findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList)?.smoothScrollToPosition(8000)
                }
            }, 400)
        }

        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).addScrollStateChangeListener(ItemStyler())
    }
    /**
     * Switches from the countdown back to the selector: the service is told to reset first, then
     * the countdown controls are disabled and faded, and 280 ms later the selector is rebuilt.
     */
    private fun animateReset(){
        // "resetTime" maps to RESET_TIMER in sendTimerAction, and 0L is sent because a reset needs
        // no time.
        sendTimerAction(0L, "resetTime")
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).isClickable = false
        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).isClickable = false
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).isEnabled = false
        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).isEnabled = false
        requireView().findViewById<Button>(R.id.timerSelector_btnStart).isEnabled = true
        requireView().findViewById<Button>(R.id.timerSelector_btnStart).isClickable = true

        // translationX(0f) returns the buttons to their layout position, so the next
        // translationXBy in startCountdown starts from zero again.
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).animate().scaleX(0.5f).scaleY(0.5f).translationXBy(0f).translationX(0f).setDuration(300)
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).animate().scaleX(0.5f).scaleY(0.5f).translationXBy(0f).translationX(0f).setDuration(300)
        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.txvPauseTime).animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(300)
        requireView().findViewById<TextView>(R.id.txvResetTime).animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(300)
        requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).animate().scaleY(0.5f).scaleX(0.5f).alpha(0f).setDuration(300)
        requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).visibility = View.INVISIBLE

        // The selector is brought back only after the 280 ms delay, once the countdown has started
        // to shrink and fade.
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).postOnAnimationDelayed(object : Runnable{
            override fun run() {
                requireView().findViewById<ConstraintLayout>(R.id.timer_selector).animate().scaleY(1f).scaleX(1f).alpha(1f).setDuration(300)
                requireView().findViewById<ConstraintLayout>(R.id.timer_selector).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.timerSelector_btnStart).animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(300)
                requireView().findViewById<Button>(R.id.timerSelector_btnStart).visibility = View.VISIBLE
                // The adapters are rebuilt before setupScrollers, because setupScrollers posts its
                // scrolls only when the item lists are not empty.
                setupAdapters()
                setupScrollers()

                // The hour fields are restored to visible and the seconds fields hidden, which
                // undoes what updateCountdownText does when hours reaches zero.
                requireView().findViewById<TextView>(R.id.timerCountdown_hours).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.timerCountdown_hoursSusbscript).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator1).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.timerCountdown_seconds).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator2).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.timerCountdown_secondsSubscript).visibility = View.GONE
            }
        },280)
    }
    /**
     * Wires start, pause and reset. It is called at the end of every onViewCreated, whichever mode
     * was chosen.
     */
    fun setupClickListeners() {
        requireView().findViewById<Button>(R.id.timerSelector_btnStart)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    startTimer()
                }
            })

        requireView().findViewById<Button>(R.id.timerCountdown_btnPause)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {


                    // The state is read from the service's timerState string, not from the
                    // button label. On pause, the last tick's value is saved to TimerPrefs so that
                    // a resume, or a later recreated view, can restore it.
                    if (MusicPlayerService.timerState == "startTime") {
                        // context is null-checked here because the fragment may be detached when
                        // the click arrives, and in that case nothing is saved or sent.
                        context?.let {
                            TimerPrefs(it).setTimeWhenPaused(getTimeInMillis())
                            sendTimerAction(getTimeInMillis(), "pauseTime") }
                        requireView().findViewById<TextView>(R.id.txvPauseTime).setText("start")
                    } else if(MusicPlayerService.timerState == "pauseTime") {

                        // timerPreferences is set in onViewCreated, which always runs before these
                        // listeners exist. A missing saved value resumes with 0L.
                        setTimeInMillis(timerPreferences.getTimeWhenPaused(0L))

                        sendTimerAction(getTimeInMillis(), "startTime")

                        requireView().findViewById<TextView>(R.id.txvPauseTime).setText("pause")
                    }
                }
            })

        requireView().findViewById<Button>(R.id.timerCountdown_btnReset)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    animateReset()
                }
            })
    }

    /**
     * The handler is bound to the main looper, so the runnable's scroll runs on the UI thread. The
     * runnable uses view?. so a callback that fires after the view is gone does nothing.
     */
    private fun initHandler(){
        handler = Handler(Looper.getMainLooper())
        runnable = Runnable {
            view?.findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList)?.smoothScrollToPosition(8000)
        }
    }

    /**
     * Only intents with the "updateTimer" action reach updateReceiver.
     */
    private fun registerReceiver(){
        LocalBroadcastManager.getInstance(
            requireContext()
        ).registerReceiver(updateReceiver, IntentFilter("updateTimer"))
    }

    /**
     * Must be paired with registerReceiver; onStop calls it for the registration made in onStart.
     */
    private fun unregisterReceiver(){
        LocalBroadcastManager.getInstance(
            requireContext()
        ).unregisterReceiver(updateReceiver)
    }

    /**
     * Restores the countdown layout at once when the view is rebuilt while a timer is running or
     * paused. The 2 ms and 10 ms durations make the moves appear immediate.
     */
    private fun showCountdownButtons() {

        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).visibility = View.VISIBLE

        // An absolute translationX is used here, unlike the relative translationXBy in
        // startCountdown, so repeated calls always land the buttons at the same offset.
        requireView().findViewById<Button>(R.id.timerCountdown_btnPause).animate().scaleX(1f).scaleY(1f).translationX(
            translatePauseButton()
        ).setDuration(2)
        requireView().findViewById<Button>(R.id.timerCountdown_btnReset).animate().scaleX(1f).scaleY(1f).translationX(
            translateResetButton()
        ).setDuration(2)
        requireView().findViewById<TextView>(R.id.txvPauseTime).animate().translationX(
            translatePauseButton()
        ).scaleX(1f).scaleY(1f).alpha(1f).setDuration(10)
        requireView().findViewById<TextView>(R.id.txvResetTime).animate().translationX(
            translateResetButton()
        ).scaleX(1f).scaleY(1f).alpha(1f).setDuration(10)
        requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).animate().scaleX(1f).scaleY(1f).setDuration(2)

    }

    /**
     * Converts the picker's current adapter position into an hour through
     * HoursAdapter.getRealPosition. This needs setupAdapters to have run first, because
     * hoursAdapter is lateinit.
     */
    fun getSelectedHours(): Int {
        return hoursAdapter.getRealPosition(requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).currentItem)
    }

    /**
     * Same as getSelectedHours, but for the minutes picker and minutesAdapter.
     */
    fun getSelectedMinutes(): Int {
         return minutesAdapter.getRealPosition(requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).currentItem)
    }

    /**
     * Switches from the selector to the countdown. The start button is disabled at once to block
     * double taps, and the service is sent the time only after the 280 ms transition delay.
     */
    private fun startCountdown(millis: Long) {

        requireView().findViewById<Button>(R.id.timerSelector_btnStart).isClickable = false
        requireView().findViewById<Button>(R.id.timerSelector_btnStart).isEnabled = false

        requireView().findViewById<Button>(R.id.timerSelector_btnStart).animate().scaleX(0.5f).scaleY(0.5f).alpha(0f).setDuration(300)
        requireView().findViewById<ConstraintLayout>(R.id.timer_selector).animate().scaleY(0.5f).scaleX(0.5f).alpha(0f).setDuration(300)
        requireView().findViewById<ConstraintLayout>(R.id.timer_selector).visibility = View.VISIBLE

        // Everything in this runnable happens 280 ms later, while the selector fade-out is still
        // running.
        requireView().findViewById<Button>(R.id.timerSelector_btnStart).postOnAnimationDelayed(object : Runnable{
            override fun run() {
                // The faded-out selector is hidden, so it no longer takes touches behind the countdown.
                requireView().findViewById<ConstraintLayout>(R.id.timer_selector).visibility = View.INVISIBLE
                requireView().findViewById<Button>(R.id.timerCountdown_btnPause).visibility = View.VISIBLE
                // Slides the pause button left and the reset button right, each by 68 dp from its
                // current translation.
                requireView().findViewById<Button>(R.id.timerCountdown_btnPause).animate().translationXBy(
                    translatePauseButton()
                ).scaleX(1f).scaleY(1f).setDuration(750)
                requireView().findViewById<Button>(R.id.timerCountdown_btnReset).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.timerCountdown_btnReset).animate().translationXBy(
                translateResetButton()
                ).scaleX(1f).scaleY(1f).setDuration(750)
                requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.timerCountdown).animate().scaleX(1f).scaleY(1f).setDuration(300)

                requireView().findViewById<TextView>(R.id.txvPauseTime).animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400)
                requireView().findViewById<TextView>(R.id.txvResetTime).animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(400)

                requireView().findViewById<Button>(R.id.timerCountdown_btnReset).isClickable = true
                requireView().findViewById<Button>(R.id.timerCountdown_btnPause).isClickable = true
                requireView().findViewById<Button>(R.id.timerCountdown_btnReset).isEnabled = true
                requireView().findViewById<Button>(R.id.timerCountdown_btnPause).isEnabled = true

                // The service gets START_TIMER with the full selected duration. The display then
                // updates from the broadcasts it sends back.
                sendTimerAction(millis, "startTime" )



            }
        },280)

    }

        /**
         * Converts -68 dp to pixels for the current screen; at a density of 2.0 this gives -136
         * px. translateResetButton gives the mirrored positive value.
         */
        fun translatePauseButton(): Float{
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                -68f, resources.displayMetrics
            )
        }
        fun translateResetButton(): Float{
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                68f, resources.displayMetrics
            )
        }
    /**
     * Assigned in onViewCreated, so the pause click handler can read it only after the view
     * exists.
     */
    lateinit var timerPreferences: TimerPrefs

    /**
     * Only the handler and runnable are set up here; everything that needs views waits for
     * onViewCreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHandler()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return  inflater.inflate(com.relaxsoul.oceansounds.R.layout.fragment_timer_selector, container, false)

    }

    /**
     * Chooses the mode from MusicPlayerService.timerState: a reset or empty state shows the
     * selector, and any other state shows the countdown. Click listeners are attached in both
     * cases.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        timerPreferences = TimerPrefs(requireContext())

        // Called with false every time the view is created, before the mode is chosen.
        timerPreferences.isTimerPrefsSaved(false)

        // An empty string is treated like a reset, so a timer that was never started also opens on
        // the selector.
        if(MusicPlayerService.timerState == "resetTime" || MusicPlayerService.timerState == ""){
            requireView().findViewById<Button>(R.id.timerSelector_btnStart).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.timer_selector).visibility = View.VISIBLE
            // The activity is cast to DashboardActivity to hide its toolbar timer text while no
            // timer is active.
            val act = (activity as DashboardActivity?)
            act?.findViewById<TextView>(R.id.etxtView_templateToolbar_appTimer)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txvPauseTime).animate().translationX(
                translatePauseButton()
            ).setDuration(5)
            requireView().findViewById<TextView>(R.id.txvResetTime).animate().translationX(
                translateResetButton()
            ).setDuration(5)
            setupAdapters()
            setupScrollers()

        } else{
            requireView().findViewById<Button>(R.id.timerSelector_btnStart).visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.timer_selector).visibility = View.INVISIBLE

                // A running timer only needs its label set here, because the next broadcast tick
                // fills in the digits.
                if (MusicPlayerService.timerState== "startTime") {
                    requireView().findViewById<TextView>(R.id.txvPauseTime).setText("pause")
                } else {
                    // A paused timer sends no ticks, so the digits are rebuilt from the value
                    // saved in TimerPrefs, with the same split used by the receiver.
                    context?.let {
                        setTimeInMillis(TimerPrefs(it).getTimeWhenPaused(0L))
                        val seconds = (getTimeInMillis() / 1000).toInt() % 60
                        val minutes = ((getTimeInMillis() / (1000 * 60)) % 60).toInt()
                        val hours = ((getTimeInMillis() / (1000 * 60 * 60)) % 24).toInt()
                        updateCountdownText(hours, minutes, seconds)
                    }
                    requireView().findViewById<TextView>(R.id.txvPauseTime).setText("start")

                }
            // Runs for both the running and the paused case, after their labels and digits have
            // been set.
            showCountdownButtons()
        }
        setupClickListeners()
    }

    /**
     * Reads both pickers and starts a countdown only when the total is above zero, so 0 hours and
     * 0 minutes does nothing.
     */
    private fun startTimer() {
        val selectedHours = getSelectedHours()
        val selectedMinutes = getSelectedMinutes()

        // Convert selected hours and minutes to milliseconds
        val hoursInMillis = if (selectedHours > 0) {
            // The trailing 1000L makes the last multiply a Long. Example: 1 hour and 30 minutes
            // gives 3,600,000 + 1,800,000 = 5,400,000 ms.
            selectedHours * 60 * 60 * 1000L
        } else {
            0L
        }
        val minutesInMillis = if (selectedMinutes > 0) {
            selectedMinutes * 60 * 1000L
        } else {
            0L
        }
        val totalMillis = minutesInMillis + hoursInMillis


        if(totalMillis > 0){
            startCountdown(totalMillis)
        }
    }

    /**
     * Assigned only by setupAdapters, which runs in selector mode. getSelectedHours and
     * getSelectedMinutes depend on them.
     */
    lateinit var hoursAdapter : HoursAdapter
    lateinit var minutesAdapter : MinutesAdapter

    /**
     * Makes fresh adapters over the rebuilt item lists and attaches them to the two pickers.
     */
    private fun setupAdapters() {
        hoursAdapter = HoursAdapter(createHourItems())
        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_hoursList).adapter = hoursAdapter

        minutesAdapter = MinutesAdapter(createMinuteItems())
        requireView().findViewById<DiscreteScrollView>(R.id.timerSelector_minutesList).adapter = minutesAdapter

    }
    /**
     * Overwritten by each sendTimerAction call, so it only holds the most recent intent.
     */
    lateinit var intent: Intent

    /**
     * Wraps the action and time in a TimerActionModel under the "timerAction" intent action,
     * starts the service, then asks the activity to bind to it.
     */
    fun sendTimerAction(millis:Long? , btnPressed: String){
        intent = Intent(context, MusicPlayerService::class.java)
        intent.action = "timerAction"
        var timerAction : TimerAction = TimerAction.START_TIMER
        // START_TIMER is the default, but every string other than "pauseTime" and "startTime" maps
        // to RESET_TIMER.
        when(btnPressed){
            "pauseTime" ->  timerAction = TimerAction.PAUSE_TIMER
            "startTime" -> timerAction = TimerAction.START_TIMER
            else -> timerAction = TimerAction.RESET_TIMER
        }

        intent.putExtra("timerActionModel", TimerActionModel(millis, timerAction))
        // The fragment must be hosted by a ROLActivity; any other host makes this call throw
        // before the service is started.
        val activity = (context as? ROLActivity) ?: throw Exception("Activity not inherited from BaseActivity")
        // On API 26 and higher the service is started with startForegroundService; on older
        // versions it uses plain startService.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
           activity.startForegroundService(intent)
        }else{
            activity.startService(intent)
        }
        activity.bindToService(intent)
    }

    /**
     * When the fragment is hidden while no timer is active, setupScrollers runs again, posting a
     * fresh scroll for each picker.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(hidden){
        if(MusicPlayerService.timerState == "resetTime" || MusicPlayerService.timerState == ""){
            setupScrollers()

        }
        }
    }
    /**
     * The receiver is registered here so that ticks are received only while the fragment is
     * started.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver()
    }
    override fun onStop() {
        unregisterReceiver()
        // Cancels a pending hours scroll so it cannot run after the fragment has stopped.
        handler.removeCallbacks(runnable)
        super.onStop()
    }

    /**
     * Pads each value to two digits, for example 7 becomes "07". Seconds are shown only when hours
     * is zero; otherwise the hour fields are shown.
     */
    private fun updateCountdownText(hours: Int, minutes: Int, seconds: Int) {
        requireView().findViewById<TextView>(R.id.timerCountdown_hours).text = if (hours < 10) "0$hours" else "$hours"
        requireView().findViewById<TextView>(R.id.timerCountdown_minutes).text = if (minutes < 10) "0$minutes" else "$minutes"

        // Example: 5,430,000 ms (hours 1) shows 01h:30m, while 90,000 ms (hours 0) shows 01m:30s.
        if (hours == 0) {
            requireView().findViewById<TextView>(R.id.timerCountdown_hours).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.timerCountdown_hoursSusbscript).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator1).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.timerCountdown_seconds).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator2).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.timerCountdown_secondsSubscript).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.timerCountdown_seconds).text = if (seconds < 10) "0$seconds" else "$seconds"

        } else{
            // Besides making the hour fields visible, this branch also resets their suffix and
            // separator text. The seconds fields keep whatever visibility they already had.
            requireView().findViewById<TextView>(R.id.timerCountdown_hours).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.timerCountdown_hoursSusbscript).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator1).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.timerCountdown_hoursSusbscript).text = "h"
            requireView().findViewById<TextView>(R.id.timerCountdown_timerSeperator1).text = ":"
        }
        // Set on every update, whichever branch ran.
        requireView().findViewById<TextView>(R.id.timerCountdown_minutesSubscript).text = "m"

    }
}
