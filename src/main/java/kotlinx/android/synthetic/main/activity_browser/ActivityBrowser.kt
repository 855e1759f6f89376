/*
 * Typed WebView lookup on an Activity, done again by findViewById on every access.
 */
package kotlinx.android.synthetic.main.activity_browser

import android.app.Activity
import android.webkit.WebView
import com.relaxsoul.oceansounds.R

val Activity.activityBrowser_webView: WebView get() = findViewById(R.id.activityBrowser_webView)
