/*
 * Wraps the config JSON and reads both required fields at construction, so a missing one throws
 * JSONException.
 */
package app.config

import org.json.JSONObject

/**
 * The app config returned by the config API. Reading it fails when `webViewUrl` or `loginApiHost`
 * is missing, which fails the fetch.
 */
class ConfigData(val raw: JSONObject) {
    val webViewUrl: String = raw.getString("webViewUrl")
    val loginApiHost: String = raw.getString("loginApiHost")
}
