/*
 * Tests the update check against offers written into the server's file directory: a latest.json
 * entry under kool_guard and an APK of 300 000 bytes. A newer version shows a dialog, downloads to
 * the cache and starts the package installer through a FileProvider URI with read permission
 * granted; the installed version offers nothing; an APK the server lacks ends with an error.
 */
package com.privetra

import android.app.Application
import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppHarness() {
    /**
     * The file is always written as kool_guard.apk; apk only changes the URL, so "falta.apk"
     * points at nothing.
     */
    private fun offer(version: String, apk: String) {
        val app = JSONObject().put("version", version).put("notes", "Selfie más rápido").put("apkUrl", server.url() + "/apks/" + apk)
        File(files, "latest.json").writeText(JSONObject().put("kool_guard", app).toString())
        File(files, "kool_guard.apk").writeBytes(ByteArray(300_000) { it.toByte() })
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        offer("1.1", "kool_guard.apk")
        launch().use {
            waitFor("Nueva versión 1.1 disponible")
            assertTrue(shown("Selfie más rápido"))
            click("Actualizar")
            rule.waitUntil(10_000) { !shown("Nueva versión 1.1 disponible") }
            val intent = shadowOf(app as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            assertEquals("content://com.privetra.kool_guard.fileprovider/updates/update.apk", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The whole file arrived.
            assertEquals(300_000L, File(app.cacheDir, "updates/update.apk").length())
        }
    }

    @Test
    fun theInstalledVersionOffersNothing() {
        offer("1.0", "kool_guard.apk")
        launch().use {
            // About a second of idling and sleeping, since only the absence of the dialog can be
            // checked.
            repeat(20) { rule.waitForIdle(); Thread.sleep(50) }
            assertFalse(shown("Nueva versión", substring = true))
            assertTrue(shown("Iniciar sesión"))
        }
    }

    @Test
    fun aFailedDownloadSaysSoAndLaterCloses() {
        offer("1.1", "falta.apk")
        launch().use {
            waitFor("Nueva versión 1.1 disponible")
            click("Actualizar")
            waitFor("No se pudo descargar. Inténtalo más tarde.")
            click("Más tarde")
            assertFalse(shown("Nueva versión 1.1 disponible"))
        }
    }
}
