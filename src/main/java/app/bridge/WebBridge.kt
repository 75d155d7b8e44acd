/*
 * Receives calls from page JavaScript as a name plus a JSON array of arguments, and forwards each
 * known name to the activity's sign-in, file-picker or logging hooks; unknown names are ignored.
 */
package app.bridge

import android.util.Log
import android.webkit.JavascriptInterface
import com.aura.goldyanna.MainActivity
import org.json.JSONArray

/**
 * JavaScript interface that routes named calls from the web page to the activity.
 */
class WebBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun dispatch(name: String, argsJson: String) {
        // Malformed argument JSON becomes an empty array, so firstArg is "" instead of the call
        // throwing.
        val args = try {
            JSONArray(argsJson)
        } catch (e: Throwable) {
            JSONArray()
        }
        val firstArg = args.optString(0, "")
        // JavascriptInterface methods run off the main thread, so UI launches are posted with
        // runOnUiThread.
        when (name) {
            "GoogleSignIn" -> activity.runOnUiThread { activity.googleSignIn.launch() }
            "WebViewData" -> activity.googleSignIn.pendingWebViewData?.complete(firstArg)
            "FilePickerChannel" -> {
                if (firstArg == "openPicker") {
                    activity.runOnUiThread { activity.filePickerBridge.openPicker() }
                }
            }
            "ConsoleLog" -> Log.d("WebAppJS", firstArg)
        }
    }
}
