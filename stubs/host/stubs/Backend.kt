// Stand-in for the app's backend (config API and login API), on 127.0.0.1 at a free port.
package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID

/** Serves a config for any brand that points back here, and the Google login. */
class Backend : Dispatcher() {
    val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val baseUrl = "http://127.0.0.1:${server.port}"
    val webViewUrl = "$baseUrl/app/"

    override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
        "/api/config/app-config" -> MockResponse().setBody(
            JSONObject().put("webViewUrl", webViewUrl).put("loginApiHost", baseUrl).toString(),
        )
        "/api/auth/glogin" -> if (JSONObject(request.body.clone().readUtf8()).optString("token").isBlank()) {
            MockResponse().setResponseCode(401).setBody("""{"error":"token missing"}""")
        } else {
            MockResponse()
                .setHeader("Authorization", "Bearer session-${UUID.randomUUID()}")
                .setBody("""{"status":{"statusDesc":"Success"}}""")
        }
        else -> MockResponse().setResponseCode(404)
    }
}
