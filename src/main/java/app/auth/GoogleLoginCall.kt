/*
 * Sends a Google ID token and device-tracking fields as a JSON POST to the login API on the IO
 * dispatcher. The reply is then checked in turn for its HTTP code, its JSON status.statusDesc and
 * its Authorization header, and the result is the WebView URL with the session token attached. Any
 * failure, whether network, HTTP, parsing or a missing token, is thrown inside runCatching, logged
 * once in onFailure and returned as a failed Result.
 */
package app.auth

import android.util.Log
import app.config.ConfigData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Exchanges a Google ID token for a session at the login API.
 *
 * The session token comes back in the `Authorization` response header and is
 * appended to the configured WebView URL as a `token` query parameter.
 */
object GoogleLoginCall {

    suspend fun invoke(
        config: ConfigData,
        idToken: String,
        deviceIdentity: DeviceIdentity,
        client: OkHttpClient,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // When the device identity has no fbp, one is built from the current time in
            // milliseconds used twice; a time of 1000 gives "fb.1.1000.1000".
            val fbp = deviceIdentity.fbp ?: run {
                val t = System.currentTimeMillis()
                "fb.1.$t.$t"
            }

            val body = JSONObject().apply {
                put("token", idToken)
                put("userAgent", deviceIdentity.userAgent)
                put("fbc", deviceIdentity.fbc)
                put("fbp", fbp)
                put("visitorId", deviceIdentity.visitorId)
                put("atag", "")
                put("clickId", "")
                put("c", "")
            }

            // Origin is the WebView URL without trailing slashes, while Referer keeps it exactly
            // as configured.
            val origin = config.webViewUrl.trimEnd('/')
            val loginUrl = run {
                val host = config.loginApiHost
                (if (host.startsWith("http")) host else "https://$host") + "/api/auth/glogin"
            }

            val request = Request.Builder()
                .url(loginUrl)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .header("Origin", origin)
                .header("Referer", config.webViewUrl)
                .header("User-Agent", deviceIdentity.userAgent)
                .header("Accept", "application/json, text/plain, */*")
                .build()

            client.newCall(request).execute().use { resp ->
                val bodyText = resp.body?.string().orEmpty()

                // For a non-2xx reply the body is searched for a reason, preferring a non-blank
                // "error" and falling back to status.statusDesc. A non-JSON body leaves the reason
                // null, so the message is just "Login API HTTP 500".
                if (resp.code !in 200..299) {
                    val errorMessage = runCatching {
                        val err = JSONObject(bodyText)
                        err.optString("error").takeIf { it.isNotBlank() }
                            ?: err.optJSONObject("status")?.optString("statusDesc")
                    }.getOrNull()
                    Log.e("LoginApi", "Login API HTTP ${resp.code} body=$bodyText")
                    throw IllegalStateException(
                        "Login API HTTP ${resp.code}${errorMessage?.let { ": $it" }.orEmpty()}",
                    )
                }

                if (bodyText.isEmpty()) {
                    throw IllegalStateException("Empty login response")
                }

                val json = runCatching { JSONObject(bodyText) }.getOrElse {
                    throw IllegalStateException("Login API returned non-JSON: ${bodyText.take(160)}")
                }

                // A 2xx reply still fails unless statusDesc is exactly "Success"; a missing status
                // object reports "Unknown status".
                val status = json.optJSONObject("status")?.optString("statusDesc")
                if (status != "Success") {
                    throw IllegalStateException("Login failed: ${status ?: "Unknown status"}")
                }

                val authHeader = resp.header("Authorization")
                    ?: resp.header("authorization")
                    ?: throw IllegalStateException("Authorization header missing on login response")
                // Only a leading "Bearer " in that exact case is stripped, with trimming on both
                // sides, so "  Bearer abc " yields "abc".
                val tokenValue = authHeader.trim().removePrefix("Bearer ").trim()

                if (tokenValue.isEmpty()) {
                    throw IllegalStateException("Empty token in Authorization header")
                }

                // The token is joined with & when the URL already holds a query, so a URL ending
                // in ?x=1 gets &token=abc.
                buildString {
                    append(config.webViewUrl)
                    append(if ("?" in config.webViewUrl) "&" else "?")
                    append("token=")
                    append(tokenValue)
                }
            }
        }.onFailure { Log.e("LoginApi", "Login API failed: ${it.message}") }
    }
}
