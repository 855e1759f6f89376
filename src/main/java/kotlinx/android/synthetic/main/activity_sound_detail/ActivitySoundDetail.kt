/*
 * Extension properties on Activity each resolve one view of the sound-detail layout by id, typed
 * to the widget the caller works with. Nothing is stored: every read searches the view tree again,
 * so code that reads one in a loop repeats the lookup each time. The ids must exist in the layout
 * the activity has set.
 */
package kotlinx.android.synthetic.main.activity_sound_detail

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.relaxsoul.oceansounds.R

val Activity.imageView_soundDetailActivity_playPauseSound: ImageView get() = findViewById(R.id.imageView_soundDetailActivity_playPauseSound)
val Activity.imageView_soundDetailActivity_imgBackArrow: ImageView get() = findViewById(R.id.imageView_soundDetailActivity_imgBackArrow)
val Activity.imageView_soundDetailActivity_imageWallpaper: ImageView get() = findViewById(R.id.imageView_soundDetailActivity_imageWallpaper)
val Activity.activitySound_soundSeekbar: SeekBar get() = findViewById(R.id.activitySound_soundSeekbar)
val Activity.textView_soundDetailActivity_soundName: TextView get() = findViewById(R.id.textView_soundDetailActivity_soundName)
/**
 * The timer is read through separate label, hours, separator and minutes texts, each looked up on
 * its own, so callers update them independently.
 */
val Activity.textView_playedMusicDetailTimer_textViewTimerString: TextView get() = findViewById(R.id.textView_playedMusicDetailTimer_textViewTimerString)
val Activity.textView_playedMusicDetailTimer_textViewTimerCountDisplayHours: TextView get() = findViewById(R.id.textView_playedMusicDetailTimer_textViewTimerCountDisplayHours)
val Activity.textView_playedMusicDetailTimer_textViewTimerCountDownTimerSeperator: TextView get() = findViewById(R.id.textView_playedMusicDetailTimer_textViewTimerCountDownTimerSeperator)
val Activity.textView_playedMusicDetailTimer_textViewTimerCountDisplayMinutes: TextView get() = findViewById(R.id.textView_playedMusicDetailTimer_textViewTimerCountDisplayMinutes)
val Activity.linearLayout_soundDetailActivity_linLayoutSettingTexts: LinearLayout get() = findViewById(R.id.linearLayout_soundDetailActivity_linLayoutSettingTexts)
/**
 * Typed only as View, so callers can change its visibility or alpha but need a cast for anything
 * widget-specific.
 */
val Activity.activitySound_fadedWallpaper: View get() = findViewById(R.id.activitySound_fadedWallpaper)
val Activity.detailScreen_setWallpaper: Button get() = findViewById(R.id.detailScreen_setWallpaper)
val Activity.activitySound_icVolume: ImageView get() = findViewById(R.id.activitySound_icVolume)
