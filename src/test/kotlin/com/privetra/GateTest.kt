package com.privetra

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import com.privetra.core.KoolAdPacing
import com.privetra.core.KoolAdStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GateTest : AppHarness() {
    @Test
    fun registerSignInAgainAfterRestartAndLogout() {
        launch().use {
            register("ana@correo.es")
            waitFor("Sistema en espera · Toca el escudo")
        }
        launch().use {
            // the saved session is restored: the guard screen at once
            assertTrue(shown("Guardia"))
            clickIcon("Cerrar sesión")
            assertTrue(shown("Iniciar sesión"))
            signIn("ana@correo.es", "clave123")
            waitFor("Guardia")
        }
    }

    @Test
    fun serverErrorsAreShown() {
        runBlocking { otherDevice().register("ana@correo.es", "clave123") }
        launch().use {
            signIn("ana@correo.es", "otra")
            waitFor("Contraseña incorrecta")
            rule.onNodeWithText("Contraseña").performTextClearance()
            click("Iniciar sesión")
            waitFor("Rellena correo y contraseña")
            click("Acceso propietario")
            type("Clave de propietario", "no-es-la-clave")
            click("Entrar como propietario")
            waitFor("Clave de propietario incorrecta")
            assertFalse(shown("Guardia"))
        }
    }

    @Test
    fun ownerPanelListsAndChangesUsers() {
        runBlocking { otherDevice().register("bea@correo.es", "clave123") }
        launch().use {
            ownerSignIn()
            clickIcon("Panel de propietario")
            waitFor("bea@correo.es")
            assertTrue(shown("TRIAL • Fin", substring = true))
            assertTrue(shown("Interstitial: ", substring = true))
            // the row's own VIP button (the first "VIP" acts on the typed e-mail)
            click(rule.onAllNodesWithText("VIP")[1])
            waitFor("VIP de por vida: bea@correo.es")
            waitFor("VIP • Fin", substring = true)
            // tapping the row picks its e-mail for the actions above
            click("bea@correo.es")
            click("+30 días")
            waitFor("+30 días: bea@correo.es")
            waitFor("30d • Fin", substring = true)
            click("Borrar")
            waitFor("Cuenta borrada: bea@correo.es")
            rule.waitUntil(5_000) { !shown("30d • Fin", substring = true) }
            click("Cerrar")
            assertFalse(shown("Usuarios de esta app", substring = true))
        }
    }

    @Test
    fun aboutViewShowsTheAccountAndOpensTheChangelog() {
        launch().use {
            register("ana@correo.es")
            waitFor("Guardia")
            click("Kool Guard")
            assertTrue(shown("Cuenta: ana@correo.es"))
            assertTrue(shown("Estado: TRIAL"))
            assertTrue(shown("Días de prueba restantes: 7"))
            assertTrue(shown("https://invite.example/community"))
            click("Novedades")
            assertTrue(shown("Historial de cambios"))
            assertTrue(shown("Versión 1.0"))
        }
    }

    @Test
    fun adsShowForTrialsAndArePaced() {
        launch().use {
            register("ana@correo.es")
            waitFor("Guardia")
            rule.waitUntil(5_000) { KoolAdStatus.banner == "Listo (LevelPlay)" && KoolAdStatus.interstitial == "Listo (LevelPlay)" }
            click("ARMAR")
            assertEquals(1, KoolAdStatus.interstitialShown)
            disarm()
            click("ARMAR")
            // within the 3 minutes nothing more is shown
            assertEquals(1, KoolAdStatus.interstitialShown)
            disarm()
            KoolAdPacing.lastShown -= 3 * 60_000L
            rule.waitUntil(5_000) { KoolAdStatus.interstitial == "Listo (LevelPlay)" }
            click("ARMAR")
            assertEquals(2, KoolAdStatus.interstitialShown)
            // without LevelPlay the house banner takes its place
            KoolAdStatus.ready = false
            rule.waitForIdle()
            assertTrue(shown("Kool Apps · kool_guard", substring = true))
        }
    }

    @Test
    fun ownerSessionsAreAdFree() {
        launch().use {
            ownerSignIn()
            click("ARMAR")
            rule.waitForIdle()
            assertEquals(0, KoolAdStatus.interstitialShown)
            assertEquals("Sin cargar", KoolAdStatus.banner)
            assertFalse(shown("Kool Apps", substring = true))
        }
    }

    private fun disarm() {
        click("ARMADO")
        rule.onNodeWithText("Ingresa el PIN").performTextInput("1234")
        click("Desarmar")
    }
}
