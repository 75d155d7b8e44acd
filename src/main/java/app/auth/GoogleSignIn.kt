/*
 * Runs Google sign-in for the page in one coroutine. launch first asks the page for its
 * WebViewData. It then gets a Google ID token from Credential Manager and combines it with the
 * page's answer into a DeviceIdentity. Next it fetches the config, exchanges the token through
 * GoogleLoginCall and loads the URL that comes back. The page's answer arrives through
 * pendingWebViewData, which nothing in this class completes. Until outside code completes it, the
 * coroutine stays suspended after the token is obtained. Every failure on the way ends as one log
 * line and leaves the current page loaded.
 */
package app.auth

import android.util.Log
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope
import app.config.RemoteConfigLoader
import com.aura.goldyanna.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Signs the page's user in with Google: asks the page for its data, gets a Google ID token from
 * Credential Manager, exchanges it at the login API and loads the URL that comes back.
 */
class GoogleSignIn(
    private val activity: ComponentActivity,
    private val webView: WebView,
    private val configLoader: RemoteConfigLoader,
) {

    /** Completed with the page's `WebViewData` answer; set by [launch] before the page is asked. */
    @Volatile
    var pendingWebViewData: CompletableDeferred<String>? = null

    private val credentialManager = CredentialManager.create(activity)
    private val httpClient = OkHttpClient()

    /** Runs the sign-in on the main thread; any failure is logged and nothing is loaded. */
    fun launch() {
        // The deferred is stored before the script runs, so an answer that arrives right away
        // already has a deferred to complete; each launch replaces the previous one.
        val webViewData = CompletableDeferred<String>().also { pendingWebViewData = it }
        webView.evaluateJavascript("window.sendWebViewData();", null)
        activity.lifecycleScope.launch {
            runCatching {
                val option = GetGoogleIdOption.Builder()
                    .setServerClientId(activity.getString(R.string.default_web_client_id))
                    .setFilterByAuthorizedAccounts(false)
                    .build()
                val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
                val credential = credentialManager.getCredential(activity, request).credential
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                val identity = DeviceIdentity.fromWebViewData(
                    webView.settings.userAgentString,
                    webViewData.await(),
                )
                val config = configLoader.fetchConfig().getOrThrow()
                // The result's value is the URL to load; a failed Result is rethrown here, so the
                // same onFailure handler logs it.
                GoogleLoginCall.invoke(config, idToken, identity, httpClient).getOrThrow()
            }
                .onSuccess { webView.loadUrl(it) }
                .onFailure { Log.e("WebViewMainActivity", "Google sign-in failed", it) }
        }
    }
}
