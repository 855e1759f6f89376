/*
 * Extension properties give any Activity typed access to the breathing-exercise screen's views.
 * Each read calls findViewById again, so nothing is cached, and each one assumes the activity's
 * current layout holds that id.
 */
package kotlinx.android.synthetic.main.activity_breathing_exercise

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.relaxsoul.oceansounds.R

val Activity.btnStartExercise: Button get() = findViewById(R.id.btnStartExercise)
val Activity.imgBackPress: ImageView get() = findViewById(R.id.imgBackPress)
val Activity.imgGlobalStop: ImageView get() = findViewById(R.id.imgGlobalStop)
val Activity.loadGif: ImageView get() = findViewById(R.id.loadGif)
val Activity.txvTime: TextView get() = findViewById(R.id.txvTime)
val Activity.txvExerciseHeading: TextView get() = findViewById(R.id.txvExerciseHeading)
