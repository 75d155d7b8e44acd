/*
 * Builds the device details the login call sends from the WebView's user agent and the page's
 * WebViewData JSON; the factory turns blank, missing or unparsable values into null.
 */
package app.auth

import org.json.JSONObject

/**
 * What the login API is told about the device: the WebView's user agent and the page's tracking
 * values, each null when the page doesn't know it.
 */
data class DeviceIdentity(
    val userAgent: String,
    val fbc: String?,
    val fbp: String?,
    val visitorId: String?,
) {
    companion object {
        /** Reads the page's WebViewData JSON; blank or malformed values count as absent. */
        fun fromWebViewData(userAgent: String, webViewData: String): DeviceIdentity {
            val json = runCatching { JSONObject(webViewData) }.getOrElse { JSONObject() }
            // For example, {"fbp":" "} gives a null fbp, and a missing key also gives null,
            // because optString returns "" for it.
            fun value(key: String) = json.optString(key).takeIf { it.isNotBlank() }
            return DeviceIdentity(userAgent, value("fbc"), value("fbp"), value("visitorId"))
        }
    }
}
