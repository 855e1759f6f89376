/*
 * Looks up the splash image, and throws NullPointerException through !! when it is missing.
 */
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.widget.ImageView
import com.relaxsoul.oceansounds.R

val Activity.splashGif: ImageView get() = findViewById<ImageView>(R.id.splashGif)!!
