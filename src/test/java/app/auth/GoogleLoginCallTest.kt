/*
 * Checks how GoogleLoginCall turns responses from a local MockWebServer into a result. Each login
 * queues one response and returns either the URL or the failure's message.
 */
package app.auth

import app.config.ConfigData
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleLoginCallTest {
    private val server = MockWebServer()

    /**
     * Every queued response carries an Authorization header, which defaults to x; only the last
     * case sends a Bearer token.
     */
    private fun login(code: Int, body: String, auth: String = "x") = runBlocking {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).setHeader("Authorization", auth))
        val config = JSONObject().put("webViewUrl", "https://a.test/?x=1").put("loginApiHost", "${server.url("")}")
        GoogleLoginCall.invoke(ConfigData(config), "id", DeviceIdentity("ua", null, null, null), OkHttpClient())
            .getOrElse { it.message }
    }

    @Test
    fun failuresCarryTheirReasonAndSuccessJoinsTheToken() {
        val no = """{"status":{"statusDesc":"No"}}"""
        // Traced: a 401 with an error field reports that field, and a 500 without one falls back
        // to statusDesc. A 200 whose statusDesc isn't Success fails. Bearer abc appends token=abc
        // with an ampersand, because the page URL already has a query.
        assertEquals("Login API HTTP 401: bad", login(401, """{"error":"bad","status":{"statusDesc":"No"}}"""))
        assertEquals("Login API HTTP 500: No", login(500, no))
        assertEquals("Login failed: No", login(200, no))
        assertEquals("https://a.test/?x=1&token=abc", login(200, """{"status":{"statusDesc":"Success"}}""", "Bearer abc"))
    }
}
