/*
 * Checks the paywall for an ended trial: with trialDays 0 registration ends the trial at once, and
 * neither signing in again nor "Comprobar de nuevo" lets the user past it. Only after an owner
 * session from otherDevice sets DAYS 7 for that user does the next check reach the guard screen.
 */
package com.privetra

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest : AppHarness() {
    // a trial that ends at once
    override val trialDays = 0

    @Test
    fun endedTrialSeesThePaywallUntilTheOwnerGrantsDays() {
        launch().use {
            register("ana@correo.es")
            waitFor("Tu acceso ha terminado")
            assertTrue(shown("1,99 €/mes", substring = true))
            assertTrue(shown("https://invite.example/community"))
            click("Cerrar sesión")
            signIn("ana@correo.es", "clave123")
            waitFor("Tu acceso ha terminado")
            click("Comprobar de nuevo")
            // Nothing has changed on the server, so the paywall stays.
            rule.waitForIdle()
            assertTrue(shown("Tu acceso ha terminado"))
            runBlocking {
                val owner = otherDevice()
                owner.setStatus(owner.ownerMagic(OWNER_SECRET).token, "ana@correo.es", "DAYS", 7)
            }
            click("Comprobar de nuevo")
            waitFor("Guardia")
        }
    }
}
