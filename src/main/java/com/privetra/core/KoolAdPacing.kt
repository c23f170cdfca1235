/*
 * Keeps the interstitial pacing interval and the last-shown time as volatile shared state, and
 * refreshes the interval on the IO dispatcher from a remote JSON config. canShow compares a
 * caller-supplied time against that state, so the current interval is whichever value refresh last
 * wrote.
 */
package com.privetra.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object KoolAdPacing {
    @Volatile
    var minutes = 3

    @Volatile
    var lastShown = 0L

    // The remote config (also read by KoolUpdater); the setting kool.configUrl points at another one.
    val configUrl: String get() = System.getProperty("kool.configUrl", "https://config.example/apks/latest.json")

    /**
     * Passes once at least minutes have elapsed since lastShown; with minutes 3 and lastShown 0,
     * any now of 180000 ms or more returns true.
     */
    fun canShow(now: Long): Boolean = now - lastShown >= minutes * 60_000L

    // A per-app "adMinutes" value overrides the global "interstitialMinutes"
    suspend fun refresh(appId: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(configUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("User-Agent", "kool_apps_android/1.0")
            // A non-2xx reply leaves the block early, so minutes keeps its old value and the
            // Result is still a success.
            if (connection.responseCode !in 200..299) return@runCatching
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val remote = JSONObject(body)
            val remoteConfig = remote.optJSONObject("_config")
            val globalMinutes = remoteConfig?.optInt("interstitialMinutes", 3) ?: 3
            val appMinutes = remote.optJSONObject(appId)?.optInt("adMinutes", -1) ?: -1
            // A zero, negative or missing adMinutes falls back to the global value, then the
            // result is clamped: adMinutes 200 becomes 120.
            minutes = (if (appMinutes > 0) appMinutes else globalMinutes).coerceIn(1, 120)
        }
    }
}
