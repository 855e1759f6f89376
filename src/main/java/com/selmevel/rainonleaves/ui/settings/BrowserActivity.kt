/*
 * Shows a remote PDF inside a WebView by handing its address to the Google Docs viewer. onCreate
 * configures the WebView, reads the "loadUrl" intent extra and passes it to loadPdf, which encodes
 * the address and loads the viewer page.
 */
package com.selmevel.rainonleaves.ui.settings

import android.app.Activity
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import com.relaxsoul.oceansounds.R as OceanR
import kotlinx.android.synthetic.main.activity_browser.*
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class BrowserActivity : Activity() {

    private fun loadPdf(loadUrl: String?) {
        activityBrowser_webView.webChromeClient = WebChromeClient()

        var url = ""

        try {
            url = URLEncoder.encode(loadUrl, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // Encoding turns the whole address into one query value, so its own ?, = and & do not
        // split the viewer's query; for example "a.pdf?alt=media" becomes "a.pdf%3Falt%3Dmedia".
        activityBrowser_webView.loadUrl("https://docs.google.com/gview?embedded=true&url=$url")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(OceanR.layout.activity_browser)

        val loadUrl: String? = intent.getStringExtra("loadUrl")

        activityBrowser_webView.settings.javaScriptEnabled = true
        activityBrowser_webView.settings.pluginState = WebSettings.PluginState.ON

        activityBrowser_webView.settings.allowFileAccessFromFileURLs = false
        activityBrowser_webView.settings.allowUniversalAccessFromFileURLs = false
        activityBrowser_webView.settings.setBuiltInZoomControls(true)
        // A missing "loadUrl" extra ends onCreate here, before anything is loaded.
        if (loadUrl == null) {
            throw NullPointerException()
        } else {
            loadPdf(loadUrl)
        }

    }
}
