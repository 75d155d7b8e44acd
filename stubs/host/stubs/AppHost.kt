// Stand-in for the device: Robolectric runs MainActivity beside the other stand-ins, and each line
// on stdin is the page or the user acting (see README).
package stubs

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge.WebBridge
import com.aura.goldyanna.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers.setField

/** Prints what the WebView loads and evaluates after the start and after each line. */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = startApp(Backend())
        val webView = webViewOf(activity)
        while (true) {
            webView.lastLoadedUrl?.let { println("load $it") }
            webView.lastEvaluatedJavascript?.let { println("js> $it") }
            setField(webView, "lastUrl", null)
            setField(webView, "lastEvaluatedJavascript", null)
            val line = readLine()?.trim() ?: return
            val rest = line.substringAfter(' ', "").trim()
            when (line.substringBefore(' ')) {
                "js" -> bridgeOf(activity).dispatch(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "account" -> AccountSheet.pick(rest)
                "pick" -> DocumentPicker.pick(activity, rest)
            }
            settle()
        }
    }
}

/** Starts MainActivity beside the stand-ins, without the framework's Credential Manager. */
fun startApp(backend: Backend): MainActivity {
    System.setProperty("firebase.remoteconfig.config_api_base_url", backend.baseUrl)
    AccountSheet.install()
    Robolectric.setupContentProvider(DocumentPicker::class.java, DocumentPicker.AUTHORITY)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Unlike a device, the activity's context then offers no credential system service.
    Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CREDENTIAL_SERVICE)
    settle()
    return activity
}

/** Lets the app run until the main looper and the coroutine workers have been quiet a while. */
fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    var quiet = 0
    while (quiet < 10) {
        val busy = !looper.isIdle || Thread.getAllStackTraces().keys.any {
            it.name.startsWith("DefaultDispatcher") && it.state == Thread.State.RUNNABLE
        }
        quiet = if (busy) 0 else quiet + 1
        looper.idle()
        Thread.sleep(20)
    }
}

fun webViewOf(activity: MainActivity) = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)

fun bridgeOf(activity: MainActivity) = webViewOf(activity).getJavascriptInterface("Android") as WebBridge
