/*
 * Builds the settings screen, where rows open the terms and privacy documents, the store rating
 * page and the host's subscription screen, and a switch controls push notifications. onViewCreated
 * wires the row listeners, restores the switch from NotificationPrefs and subscribes to the
 * messaging topic when enabled. Each change to the switch, from tapping it or its row, ends in
 * updateNotificationSubscription. The switch's checked state is the shared source of truth, so it
 * must already show the new value before that method runs.
 */
package com.selmevel.rainonleaves.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.firebase.messaging.FirebaseMessaging
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.preferences.NotificationPrefs
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.relaxsoul.oceansounds.R as OceanR

class SettingsFragment : Fragment() {

    /**
     * Reads the switch and assumes it already holds the new value. A tap on the switch toggles it
     * before its click listener fires, and toggleNotificationSwitch sets it first. Uses
     * requireView, so it must only run while the view exists.
     */
    private fun updateNotificationSubscription() {
        // Save preference
        context?.let { ctx ->
            NotificationPrefs(ctx).setNotificationsEnabled(requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked)
        }

        // Update subscription
        if (requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked) {
            // Both branches use the same topic name, so turning off undoes exactly what turning
            // on, or the restore in onViewCreated, subscribed.
            FirebaseMessaging.getInstance().subscribeToTopic("com.relaxsoul.oceansounds")
            Toast.makeText(context, getString(OceanR.string.notificationSubscriptionText), Toast.LENGTH_SHORT).show()
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("com.relaxsoul.oceansounds")
            Toast.makeText(context, getString(OceanR.string.notificationUnSubscriptionText), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts false. loadNotificationSetting overwrites it, and onViewCreated reads it once to set
     * the switch.
     */
    private var notificationsEnabled = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(OceanR.layout.fragment_settings, container, false)
    }

    private fun openTermsPdf() {
        // BrowserActivity URL-encodes the "loadUrl" extra, so the spaces and %2F in this address
        // are encoded along with the rest as one query value for the viewer.
        startActivity(
            Intent(
                context,
                BrowserActivity::class.java
            )
                .putExtra(
                    "browserTitleText",
                    "Terms And Conditions"
                )
                .putExtra(
                    "loadUrl",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacyPolicy%2FTerm and Condition_ rainon Leaves.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                )
        )
    }

    /**
     * Flips the switch for taps on the surrounding row, then calls updateNotificationSubscription
     * directly so the saved value and the topic follow the new state.
     */
    private fun toggleNotificationSwitch() {
        if (requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked) {
            requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked = false
        } else if (!requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked) {
            requireView().findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked = true
        }
        updateNotificationSubscription()
    }

    private fun setupClickListeners() {
        // Called from onViewCreated, where requireView already returns the inflated layout.
        requireView().findViewById<ConstraintLayout>(R.id.frSettings_conditionConstraint).setOnClickListener {
            openTermsPdf()
        }

        requireView().findViewById<ConstraintLayout>(R.id.frgSettings_policyConditions).setOnClickListener {
            openPrivacyPolicy()
        }

        requireView().findViewById<ConstraintLayout>(R.id.frgSettings_ratingConstaint).setOnClickListener {
            openRatingPage()
        }

        requireView().findViewById<ConstraintLayout>(R.id.frgSettings_notificationConstraint).setOnClickListener {
            toggleNotificationSwitch()
        }

        requireView().findViewById<ConstraintLayout>(R.id.frgSubscription).setOnClickListener {
            openSubscription()
        }
    }

    /**
     * With nothing saved yet, this defaults to true, so notifications start enabled. If there is
     * no context, notificationsEnabled stays false.
     */
    private fun loadNotificationSetting() {
        context?.let {
            val prefs = NotificationPrefs(it)
            notificationsEnabled = prefs.isNotificationsEnabled(true)
        }
    }

    private fun openSubscription() {
        // The safe cast makes this do nothing when the host is not a DashboardActivity.
        // setMeditationPlaying(true) is called before openSubscription.
        val dashboardActivity = activity as? DashboardActivity
        dashboardActivity?.setMeditationPlaying(true)
        dashboardActivity?.openSubscription()
    }

    private fun openPrivacyPolicy() {
        startActivity(
            Intent(
                context,
                BrowserActivity::class.java
            )
                .putExtra("browserTitleText", "Terms And Conditions")
                .putExtra(
                    "loadUrl",
                    "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacyPolicy%2Frelaxsoul_privacypolicy.pdf?alt=media&token=YOUR_DOWNLOAD_TOKEN"
                )
        )
    }

    private fun openRatingPage() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The market scheme hands the app's store page to whichever installed app handles it.
        intent.data = Uri.parse("market://details?id=com.relaxsoul.oceansounds")
        startActivity(intent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Row listeners are attached before the switch is restored. They read the switch only when
        // clicked, so this order does not affect them.
        setupClickListeners()

        // Initialize switch from saved preference
        loadNotificationSetting()
        // Runs after loadNotificationSetting so the switch shows the stored value. This does not reach
        // the click listener set below.
        view.findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).isChecked = notificationsEnabled

        // If enabled, subscribe to topic
        if (notificationsEnabled) FirebaseMessaging.getInstance().subscribeToTopic("com.relaxsoul.oceansounds")

        // A click listener, not a checked-change listener, so only user taps reach it. The restore
        // above and toggleNotificationSwitch do not.
        view.findViewById<SwitchCompat>(R.id.switchCompact_musicSettingsFragment_switchToggle).setOnClickListener {
            updateNotificationSubscription()
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * Creates the fragment with no arguments. Its state is read from preferences once its view
         * exists.
         */
        fun newInstance() = SettingsFragment()
    }
}
