/*
 * Tests the rules beneath the UI without Compose: session access, ad-free status and trial-day
 * rounding in KoolSession; the retry backoff; ad pacing from the remote config; error texts from
 * server refusals; and the interstitial retry listener. Unlike AppHarness nothing is reset here,
 * so each test sets the singletons it reads. Servers started in a test are stopped in finally.
 */
package com.privetra

import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.privetra.core.AppGateRetryDisposable
import com.privetra.core.KoolAdPacing
import com.privetra.core.KoolAdRetry
import com.privetra.core.KoolAdStatus
import com.privetra.core.KoolAuthRepo
import com.privetra.core.KoolInterstitialRetryListener
import com.privetra.core.KoolSession
import com.sun.net.httpserver.HttpServer
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import kotlin.jvm.internal.Ref
import koolserver.KoolServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    @Test
    fun sessionAccessAdsAndTrialDays() {
        val now = System.currentTimeMillis()
        val trial = KoolSession("t", "ana@correo.es", true, true, false, "TRIAL", now + 1_000)
        assertTrue(trial.canUse(now))
        // The end time is exclusive: at exactly trialEndsAt access is over.
        assertFalse(trial.canUse(now + 1_000))
        assertFalse(trial.copy(hasAccess = false).canUse(now))
        // Being owner does not help once hasAccess is false.
        assertFalse(trial.copy(isOwner = true, hasAccess = false).canUse(now))
        // VIP and owner sessions can use the app with trialEndsAt 0, so the trial end does not
        // apply to them.
        assertTrue(trial.copy(subscriptionStatus = "VIP", trialEndsAt = 0).canUse(now))
        assertTrue(trial.copy(isOwner = true, trialEndsAt = 0).canUse(now))
        assertFalse(KoolSession().canUse(now))

        assertFalse(trial.isAdFree)
        // The status is passed as the assertion message, so a failure names the status that was
        // not ad-free.
        listOf("VIP", "ACTIVE", "30d").forEach { assertTrue(it, trial.copy(subscriptionStatus = it).isAdFree) }
        assertTrue(trial.copy(isOwner = true).isAdFree)

        // One day and one minute left counts as 2 days: partial days round up.
        assertEquals(2, trial.copy(trialEndsAt = System.currentTimeMillis() + day + 60_000).remainingTrialDays())
        // Seven days minus one minute still counts as 7.
        assertEquals(7, trial.copy(trialEndsAt = System.currentTimeMillis() + 7 * day - 60_000).remainingTrialDays())
        // A trial already over gives 0, not a negative count.
        assertEquals(0, trial.copy(trialEndsAt = now - 1).remainingTrialDays())
    }

    @Test
    fun adRetryBacksOffFrom20SecondsTo5Minutes() {
        // The delay doubles from 20 s by attempt; attempt 4 would be 320 s and is capped at 300 s,
        // as is attempt 10.
        assertEquals(listOf(20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L), listOf(0, 1, 2, 3, 4, 10).map { KoolAdRetry.delay(it) })
    }

    @Test
    fun pacingWaitsTheMinutesOfTheRemoteConfig() {
        val files = Files.createTempDirectory("config").toFile()
        val server = KoolServer.start(0, null, files, 7)
        System.setProperty("kool.configUrl", server.url() + "/apks/latest.json")
        // Resets minutes to 3 first, so the returned value can only come from refresh.
        fun minutesFor(json: String): Int {
            KoolAdPacing.minutes = 3
            File(files, "latest.json").writeText(json)
            runBlocking { KoolAdPacing.refresh("kool_guard") }
            return KoolAdPacing.minutes
        }
        try {
            // The app's own adMinutes wins over the global interstitialMinutes.
            assertEquals(5, minutesFor("""{"_config": {"interstitialMinutes": 7}, "kool_guard": {"adMinutes": 5}}"""))
            // An app value of 0 falls back to the global value.
            assertEquals(7, minutesFor("""{"_config": {"interstitialMinutes": 7}, "kool_guard": {"adMinutes": 0}}"""))
            // Another app's entry is ignored.
            assertEquals(7, minutesFor("""{"_config": {"interstitialMinutes": 7}, "otra_app": {"adMinutes": 5}}"""))
            // Values are clamped into 1..120: 500 becomes 120 and 0 becomes 1.
            assertEquals(120, minutesFor("""{"kool_guard": {"adMinutes": 500}}"""))
            assertEquals(1, minutesFor("""{"_config": {"interstitialMinutes": 0}}"""))
            File(files, "latest.json").delete()
            KoolAdPacing.minutes = 9
            // With no config file, refresh still reports success and leaves the minutes as they
            // were.
            assertTrue(runBlocking { KoolAdPacing.refresh("kool_guard") }.isSuccess)
            assertEquals(9, KoolAdPacing.minutes)
        } finally {
            server.stop()
        }

        KoolAdPacing.minutes = 3
        val now = System.currentTimeMillis()
        KoolAdPacing.lastShown = 0L
        assertTrue(KoolAdPacing.canShow(now))
        // Three minutes is 180 000 ms; one millisecond short is refused and exactly 180 000
        // allowed, so the boundary is inclusive.
        KoolAdPacing.lastShown = now - 179_999
        assertFalse(KoolAdPacing.canShow(now))
        KoolAdPacing.lastShown = now - 180_000
        assertTrue(KoolAdPacing.canShow(now))
    }

    @Test
    fun serverRefusalsBecomeErrorsWithTheirTextOrTheCode() {
        val server = KoolServer.start(0, null, null, 7)
        // A bare HTTP server answering 503 with an empty JSON object, so the reply carries no
        // error text.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(503, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
            start()
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        try {
            System.setProperty("kool.authUrl", server.url())
            val repo = KoolAuthRepo(context, "kool_guard")
            runBlocking { repo.register("ana@correo.es", "clave123") }
            // The server's refusal text becomes the exception message.
            val refused = runCatching { runBlocking { repo.login("ana@correo.es", "otra") } }.exceptionOrNull()
            assertEquals("Contraseña incorrecta", refused?.message)
            // the refused sign-in leaves the saved session as it was
            assertEquals("ana@correo.es", repo.loadSession().email)
            System.setProperty("kool.authUrl", "http://127.0.0.1:" + bare.address.port)
            // With no text in the reply, the message falls back to the HTTP code.
            val bareRefusal = runCatching { runBlocking { KoolAuthRepo(context, "kool_guard").login("ana@correo.es", "clave123") } }
            assertEquals("Error de red (503)", bareRefusal.exceptionOrNull()?.message)
        } finally {
            server.stop()
            bare.stop(0)
        }
    }

    @Test
    fun interstitialLoadFailuresRetryWithBackoffUntilDisposed() {
        val handler = Handler(Looper.getMainLooper())
        val fails = Ref.IntRef()
        val ad = LevelPlayInterstitialAd("kool_guard_interstitial")
        // fails is shared through a Ref so the listener can count attempts and reset them.
        val listener = KoolInterstitialRetryListener(fails, handler, ad)
        ad.setListener(listener)
        listener.onAdLoadFailed(LevelPlayAdError("kool_guard_interstitial", 509, "Sin relleno"))
        assertEquals(1, fails.element)
        assertTrue(KoolAdStatus.interstitial.startsWith("Fallo"))
        // After one failure fails is 1; the retry fires between 39 and 41 s, in line with
        // KoolAdRetry.delay(1) = 40 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39))
        assertFalse(ad.isAdReady)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ad.isAdReady)
        // A successful reload resets the failure count.
        assertEquals(0, fails.element)
        assertEquals("Listo (LevelPlay)", KoolAdStatus.interstitial)

        val pending = LevelPlayInterstitialAd("kool_guard_interstitial")
        KoolInterstitialRetryListener(fails, handler, pending).onAdLoadFailed(LevelPlayAdError("kool_guard_interstitial", 509, "Sin relleno"))
        // Disposing with the same handler stops the retry already waiting: ten minutes later the
        // ad is still not loaded.
        AppGateRetryDisposable(handler).dispose()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertFalse(pending.isAdReady)
    }
}
