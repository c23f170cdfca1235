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
            // the ad status that KoolApplication's LevelPlay start wrote
            assertTrue(shown("LevelPlay kool_guard_app · OK (LevelPlay)", substring = true))
            // An action on the typed e-mail; the list is loaded again after it. (The list loaded
            // on opening is not awaited: under the test's unconfined dispatcher it may land while
            // the dialog's first composition runs, and that composition keeps the empty list.)
            rule.onNodeWithText("correo del usuario", substring = true).performTextInput("bea@correo.es")
            click("+30 días")
            waitFor("+30 días: bea@correo.es")
            waitFor("30d • Fin", substring = true)
            assertTrue(shown("Usuarios de esta app (2) — toca uno para elegirlo"))
            assertTrue(shown("OWNER • Fin", substring = true))
            // the row's own VIP button (the first "VIP" acts on the typed e-mail)
            click(rule.onAllNodesWithText("VIP")[1])
            waitFor("VIP de por vida: bea@correo.es")
            waitFor("VIP • Fin", substring = true)
            click("Borrar")
            waitFor("Cuenta borrada: bea@correo.es")
            waitFor("Usuarios de esta app (1) — toca uno para elegirlo")
            // tapping a row picks its e-mail: the owner's here, whom the server has no user for
            click("owner@kool_guard")
            click("+30 días")
            waitFor("Usuario no encontrado")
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
            click("Cerrar")
            assertFalse(shown("Historial de cambios"))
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
