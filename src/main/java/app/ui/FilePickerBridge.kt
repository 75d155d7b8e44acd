/*
 * Lets the page pick one image: openPicker launches the system document picker, and handleResult
 * checks the chosen file's type, reads it whole and passes its name and a data URL to
 * window.filePickerChannel.callback. Every other outcome, from a dismissed picker to a disallowed
 * or unreadable file, calls window.filePickerChannel.cancel() so the page is not left waiting.
 */
package app.ui

import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import com.aura.goldyanna.MainActivity
import org.json.JSONObject
import java.util.Base64

/**
 * Opens a document picker in response to the JS bridge's `openPicker` call.
 * For .jpg/.jpeg/.png/.gif/.webp, hands the bytes back to the WebView via a
 * base64 data URL.
 */
class FilePickerBridge(
    private val activity: MainActivity,
    private val webView: WebView,
) {

    /**
     * Registration happens in the constructor because the activity result API requires it before
     * the activity reaches STARTED, so creating this bridge later throws.
     */
    private val filePicker = activity.registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? -> handleResult(uri) }

    fun openPicker() {
        filePicker.launch(arrayOf("image/jpeg", "image/png", "image/gif", "image/webp"))
    }

    private fun handleResult(uri: Uri?) {
        if (uri == null) {
            activity.runOnUiThread {
                webView.evaluateJavascript("window.filePickerChannel.cancel();", null)
            }
            return
        }
        try {
            val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
            // The candidates are the MIME type, the extension MimeTypeMap maps it to and the
            // suffix of the last path segment, and the file passes if any of them is in
            // ALLOWED_EXTENSIONS. A null type defaults to image/jpeg, whose mapped .jpg passes.
            val distinctExtensions = buildSet {
                add(mime)
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { add(".$it") }
                uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase()?.let { add(".$it") }
            }
            if (distinctExtensions.none { it in ALLOWED_EXTENSIONS }) {
                activity.runOnUiThread {
                    webView.evaluateJavascript("window.filePickerChannel.cancel();", null)
                }
                return
            }

            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "selected_image.jpg"
            val bytes = activity.contentResolver.openInputStream(uri)
                ?.use { it.readBytes() } ?: throw IllegalStateException("Couldn't read file")
            val dataBase64 = "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
            // quote turns each string into an escaped JS string literal, so quotes or backslashes
            // in the name cannot break the evaluated script.
            val nameJson = JSONObject.quote(name)
            val dataJson = JSONObject.quote(dataBase64)
            activity.runOnUiThread {
                webView.evaluateJavascript(
                    "window.filePickerChannel.callback($nameJson, $dataJson);",
                    null,
                )
            }
        } catch (t: Throwable) {
            Log.e("WebViewMainActivity", "File picker failed", t)
            activity.runOnUiThread {
                webView.evaluateJavascript("window.filePickerChannel.cancel();", null)
            }
        }
    }

    private companion object {
        val ALLOWED_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
    }
}
