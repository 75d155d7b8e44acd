/*
 * Makes one JavaScript-enabled WebView the whole screen and wires Google sign-in and the file
 * picker to it. It exposes the Android bridge and then loads the page named by the config
 * asynchronously. googleSignIn and filePickerBridge are lateinit, so reading them before onCreate
 * throws.
 */
package com.aura.goldyanna

import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.auth.GoogleSignIn
import app.bridge.WebBridge
import app.config.RemoteConfigLoader
import app.ui.FilePickerBridge
import kotlinx.coroutines.launch

/**
 * Shows the web app in a WebView: fetches the config, loads its `webViewUrl` and gives the page
 * the `Android` bridge to Google sign-in and the file picker.
 */
class MainActivity : ComponentActivity() {
    lateinit var googleSignIn: GoogleSignIn
    lateinit var filePickerBridge: FilePickerBridge

    /** Creates the parts that register activity-result launchers, which must happen before start. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of handing URLs to
        // another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)

        val configLoader = RemoteConfigLoader(this)
        googleSignIn = GoogleSignIn(this, webView, configLoader)
        filePickerBridge = FilePickerBridge(this, webView)
        webView.addJavascriptInterface(WebBridge(this), "Android")

        // If the config fetch fails, the WebView stays empty; nothing here retries.
        lifecycleScope.launch {
            configLoader.fetchConfig()
                .onSuccess { webView.loadUrl(it.webViewUrl) }
                .onFailure { Log.e("WebViewMainActivity", "Config load failed", it) }
        }
    }
}
