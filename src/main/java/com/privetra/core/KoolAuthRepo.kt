/*
 * Keeps one app's login session in private SharedPreferences and exchanges JSON with an auth
 * server over HTTP. login, register, ownerMagic and refresh each call request, build a KoolSession
 * through parseSession and store it with saveSession, so a later loadSession returns the same
 * values. request runs on the IO dispatcher and throws RuntimeException for any non-2xx status.
 * listUsers and setStatus send the caller's token and leave stored state untouched.
 */
package com.privetra.core

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fallback link for when neither the stored prefs nor the server response hold discordUrl.
 */
private const val DEFAULT_DISCORD_URL = "https://discord.gg/example"

class KoolAuthRepo(context: Context, private val appId: String) {

    /**
     * The file name includes appId, so each app id keeps a separate session, and clear wipes only
     * this one.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("kool_auth_$appId", Context.MODE_PRIVATE)

    // The setting kool.authUrl points the app at another server.
    private val baseUrl = System.getProperty("kool.authUrl", "https://auth-api.example")

    /**
     * isLoggedIn is never stored but recomputed from the token, so after clear the default token
     * gives isLoggedIn false.
     */
    fun loadSession(): KoolSession {
        val token = prefs.getString("token", "") ?: ""
        return KoolSession(
            token = token,
            email = prefs.getString("email", "") ?: "",
            isLoggedIn = token.isNotEmpty(),
            hasAccess = prefs.getBoolean("hasAccess", false),
            isOwner = prefs.getBoolean("isOwner", false),
            subscriptionStatus = prefs.getString("subStatus", "NONE") ?: "NONE",
            trialEndsAt = prefs.getLong("trialEndsAt", 0),
            discordUrl = prefs.getString("discordUrl", DEFAULT_DISCORD_URL)
                ?: DEFAULT_DISCORD_URL
        )
    }

    fun saveSession(s: KoolSession) {
        // apply writes to disk in the background, but SharedPreferences updates its in-memory copy
        // at once, so an immediate loadSession already sees these values.
        prefs.edit()
            .putString("token", s.token)
            .putString("email", s.email)
            .putBoolean("hasAccess", s.hasAccess)
            .putBoolean("isOwner", s.isOwner)
            .putString("subStatus", s.subscriptionStatus)
            .putLong("trialEndsAt", s.trialEndsAt)
            .putString("discordUrl", s.discordUrl)
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()

    private suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // path is appended as-is, so it must bring its own leading slash and any query string.
        val url = URL("$baseUrl$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read each give up after 10 seconds, and the timeout surfaces as an
            // exception from the suspend call.
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "kool_apps_android/1.0")
            setRequestProperty("Content-Type", "application/json")
            // The header is sent only for a non-blank token, so login, register and ownerMagic go
            // without it.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        // errorStream may be null, and the fallback below then parses an empty JSON object.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
        // A body that is not a JSON object makes this throw JSONException, even on a 2xx status.
        val json = JSONObject(text)
        if (code !in 200..299) {
            // Message is the server's error field, else a text carrying the status, e.g. a 503
            // with no body includes 503.
            throw RuntimeException(json.optString("error", "Error de red ($code)"))
        }
        json
    }

    /**
     * A failed request throws before saveSession, so the stored session stays as it was.
     */
    suspend fun login(email: String, password: String): KoolSession {
        val body = JSONObject().put("appId", appId).put("email", email).put("password", password)
        val j = request("/auth/login", "POST", body)
        val s = parseSession(j)
        saveSession(s)
        return s
    }

    suspend fun register(email: String, password: String): KoolSession {
        val body = JSONObject().put("appId", appId).put("email", email).put("password", password)
        val j = request("/auth/register", "POST", body)
        val s = parseSession(j)
        saveSession(s)
        return s
    }

    suspend fun ownerMagic(secret: String): KoolSession {
        val body = JSONObject().put("appId", appId).put("secret", secret)
        val j = request("/auth/owner-magic", "POST", body)
        val s = parseSession(j)
        saveSession(s)
        return s
    }

    suspend fun refresh(token: String): KoolSession {
        // The response may omit the token, so the one passed in is handed to parseSession to keep.
        val j = request("/auth/me?appId=$appId", "GET", null, token)
        val s = parseSession(j, token)
        saveSession(s)
        return s
    }

    suspend fun listUsers(token: String): List<KoolAdminUser> {
        val j = request("/owner/users?appId=$appId", "GET", null, token)
        // With no users array the result is empty, and missing per-user fields default to empty
        // text or 0.
        val arr = j.optJSONArray("users") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val u = arr.getJSONObject(i)
            KoolAdminUser(
                email = u.optString("email"),
                status = u.optString("status"),
                trialEndsAt = u.optLong("trial_ends_at"),
                createdAt = u.optLong("created_at")
            )
        }
    }

    /**
     * The response body is discarded, and only a failed status comes back, as an exception.
     */
    suspend fun setStatus(token: String, targetEmail: String, action: String, days: Int = 30) {
        request(
            "/owner/set-status", "POST",
            JSONObject().put("appId", appId).put("email", targetEmail).put("action", action).put("days", days),
            token
        )
    }

    // A blank token in the response keeps the token the caller already had.
    private fun parseSession(j: JSONObject, existingToken: String = ""): KoolSession {
        // optString falls back only when the key is absent, and ifBlank also covers a key present
        // but blank.
        val token = j.optString("token", existingToken).ifBlank { existingToken }
        return KoolSession(
            token = token,
            email = j.optString("email"),
            isLoggedIn = token.isNotEmpty(),
            hasAccess = j.optBoolean("hasAccess", false),
            isOwner = j.optBoolean("isOwner", false),
            subscriptionStatus = j.optString("subscriptionStatus", "NONE"),
            trialEndsAt = j.optLong("trialEndsAt", 0),
            discordUrl = j.optString("discordUrl", DEFAULT_DISCORD_URL)
        )
    }
}
