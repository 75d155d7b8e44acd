package com.aura.goldyanna

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.AccountSheet
import stubs.Backend
import stubs.DocumentPicker
import stubs.bridgeOf
import stubs.settle
import stubs.startApp
import stubs.webViewOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val backend = Backend()
    private val activity = startApp(backend)
    private val webView = webViewOf(activity)
    private val bridge = bridgeOf(activity)

    @Test
    fun startLoadsTheConfiguredUrl() {
        // The first recorded request is the config fetch made while startApp runs.
        assertEquals("/api/config/app-config?brandName=GOLDYANNA", backend.server.takeRequest().path)
        assertEquals(backend.webViewUrl, webView.lastLoadedUrl)
    }

    @Test
    fun bridgeLogsConsoleLogAndIgnoresUnknownNames() {
        bridge.dispatch("ConsoleLog", """["hello"]""")
        bridge.dispatch("ConsoleLog", "not-json")
        bridge.dispatch("Unknown", """["openPicker"]""")
        // The payload that isn't JSON still logs, as an empty message, and the unknown name starts
        // no activity.
        assertEquals(listOf("hello", ""), ShadowLog.getLogsForTag("WebAppJS").map { it.msg })
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
    }

    @Test
    fun googleSignInLoadsTheUrlWithTheSessionToken() {
        bridge.dispatch("GoogleSignIn", "[]")
        assertEquals("window.sendWebViewData();", webView.lastEvaluatedJavascript)
        // fbp is a single space, which DeviceIdentity turns into null. The regex below then
        // expects fbp to be fb.1.<n>.<n> with the same number twice.
        bridge.dispatch("WebViewData", """["{\"fbc\":\"c\",\"fbp\":\" \",\"visitorId\":\"v\"}"]""")
        AccountSheet.pick("a@example.com")
        settle()
        // The first request is the config fetch from the start, so the second is read as the
        // login.
        val login = backend.server.run { takeRequest(); takeRequest() }
        val body = JSONObject(login.body.readUtf8())
        val fields = "token fbc fbp visitorId".split(" ").joinToString(" ") { body.getString(it) }
        assertTrue(fields, fields.matches(Regex("id-token-a@example.com c fb\\.1\\.(\\d+)\\.\\1 v")))
        // Origin must be the page URL without its trailing slash, and Referer the full page URL.
        assertEquals(backend.webViewUrl, login.getHeader("Origin") + "/")
        assertEquals(backend.webViewUrl, login.getHeader("Referer"))
        val url = webView.lastLoadedUrl
        assertTrue(url, url.matches(Regex("${backend.webViewUrl}\\?token=session-.+")))

        // Second round: an empty pick cancels the sheet, so the earlier URL stays loaded and the
        // failure is logged.
        bridge.dispatch("GoogleSignIn", "[]")
        AccountSheet.pick("")
        settle()
        assertEquals(url, webView.lastLoadedUrl)
        assertEquals("Google sign-in failed", ShadowLog.getLogsForTag("WebViewMainActivity").last().msg)
    }

    @Test
    fun pickedImageGoesBackToThePageAndAnythingElseCancels() {
        val png = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Three picks in order: a text file, a PNG and an empty path that backs out; the test
        // collects the last evaluated script after each one.
        val scripts = listOf(File.createTempFile("note", ".txt").path, png.path, "").map {
            bridge.dispatch("FilePickerChannel", """["openPicker"]""")
            val intent = shadowOf(activity).peekNextStartedActivityForResult().intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.action)
            assertEquals("image/jpeg image/png image/gif image/webp", intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.joinToString(" "))
            DocumentPicker.pick(activity, it)
            webView.lastEvaluatedJavascript
        }
        // The bytes 1, 2, 3 encode to AQID in base64, and the slash in the MIME type appears
        // escaped.
        val callback = "window.filePickerChannel.callback(\"${png.name}\", \"data:image\\/png;base64,AQID\");"
        assertEquals(listOf("window.filePickerChannel.cancel();", callback, "window.filePickerChannel.cancel();"), scripts)
    }
}
