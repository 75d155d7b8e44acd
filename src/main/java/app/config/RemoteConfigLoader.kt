/*
 * Loads the app config in three steps. It reads the API base URL from Firebase Remote Config,
 * fetching once if that value is empty, then GETs the config endpoint with a brand query and wraps
 * the JSON in ConfigData. A success is kept in cachedConfig so later calls skip the network, while
 * a failure caches nothing and the next call tries again.
 */
package app.config

import android.content.Context
import androidx.core.content.edit
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Resolves the config API base URL from Firebase Remote Config and fetches the
 * app config from `/api/config/app-config`. The result is cached in memory and
 * mirrored to SharedPreferences.
 */
class RemoteConfigLoader(context: Context) {
    private val prefs = context.getSharedPreferences("goldyanna_remote_config", Context.MODE_PRIVATE)
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var cachedConfig: ConfigData? = null

    /**
     * Returns the cached config or fetches it from the network. Fails if Firebase
     * Remote Config has no value or the config API request fails.
     */
    suspend fun fetchConfig(): Result<ConfigData> = withContext(Dispatchers.IO) {
        runCatching {
            // Returning the cached value here skips URL resolution and the request entirely.
            cachedConfig?.let { return@runCatching it }

            val url = buildConfigUrl(resolveBaseUrl())
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.code !in 200..299) {
                    throw IllegalStateException("Config API HTTP ${response.code}")
                }

                // An empty or non-JSON body makes JSONObject throw, which becomes a failed Result
                // before anything is cached or saved.
                val config = ConfigData(JSONObject(response.body?.string().orEmpty()))
                cachedConfig = config
                prefs.edit { putString("raw", config.raw.toString()) }
                config
            }
        }
    }

    private fun buildConfigUrl(baseUrl: String): String {
        val trimmedBaseUrl = baseUrl.trimEnd('/')
        // A base URL that already contains the config path only gets the brand query added, so one
        // ending in app-config?v=2 gains &brandName=GOLDYANNA. A bare host instead gets
        // /api/config/app-config?brandName=GOLDYANNA.
        return if (CONFIG_PATH in trimmedBaseUrl) {
            "$trimmedBaseUrl${configQueryConnector(trimmedBaseUrl)}$BRAND_QUERY"
        } else {
            "$trimmedBaseUrl$CONFIG_PATH?$BRAND_QUERY"
        }
    }

    private fun configQueryConnector(url: String) = if ('?' in url) '&' else '?'

    private fun resolveBaseUrl(): String {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        var baseUrl = remoteConfig.getString("config_api_base_url").trim()
        // The active value is tried first, and only an empty one triggers fetchAndActivate,
        // blocking for up to 8 seconds, which is why this must run off the main thread. A fetch
        // error or timeout is swallowed, leaving the second read to decide.
        if (baseUrl.isEmpty()) {
            runCatching {
                Tasks.await(
                    remoteConfig.fetchAndActivate(),
                    8,
                    TimeUnit.SECONDS,
                )
            }
            baseUrl = remoteConfig.getString("config_api_base_url").trim()
        }

        return baseUrl.ifEmpty {
            throw IllegalArgumentException("config_api_base_url is not set in Firebase Remote Config")
        }
    }

    private companion object {
        const val CONFIG_PATH = "/api/config/app-config"
        const val BRAND_QUERY = "brandName=GOLDYANNA"
    }
}
