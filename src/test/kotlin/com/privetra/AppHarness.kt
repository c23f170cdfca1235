/*
 * Gives each Robolectric UI test a fresh KoolServer and a known app state: before every test it
 * starts the server on a free loopback port over a new temp directory, points the auth and config
 * URLs at it through system properties, resets the process-wide ad, splash and update singletons
 * and saves PIN 1234. Subclasses then start MainActivity through ActivityScenario and drive
 * Compose through text-based helpers that click, type and wait. Every helper works through the
 * rule and server set up here, so none may run before startServer.
 */
package com.privetra

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privetra.core.KoolAdPacing
import com.privetra.core.KoolAdStatus
import com.privetra.core.KoolAuthRepo
import com.privetra.core.KoolSplashState
import com.privetra.core.KoolUpdateState
import com.privetra.kool_guard.MainActivity
import java.io.File
import koolserver.KoolServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

/**
 * The server is started with this value and ownerSignIn types it, so owner sign-in works only
 * while both use this constant.
 */
const val OWNER_SECRET = "secreto-del-dueño"

/** Kool Guard started as Android starts it, against the server stand-in on a free loopback port. */
@Config(qualifiers = "w320dp-h800dp")

abstract class AppHarness {
    /**
     * The empty rule starts no activity; it attaches to whatever Compose content the
     * ActivityScenario launched by launch() shows.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Assigned in startServer; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: KoolServer
    /**
     * JUnit builds a new instance for every test, so each test gets its own directory; UpdateTest
     * writes its offers here.
     */
    val files: File = Files.createTempDirectory("kool-server").toFile()
    /**
     * Only read in startServer, after construction, so an override such as PaywallTest's 0 takes
     * effect.
     */
    open val trialDays = 7

    @Before
    fun startServer() {
        // Port 0 lets the OS pick a free port; url() reports the real one.
        server = KoolServer.start(0, OWNER_SECRET, files, trialDays)
        System.setProperty("kool.authUrl", server.url())
        System.setProperty("kool.configUrl", server.url() + "/apks/latest.json")
        // Each test is a new process: the per-process flags start over.
        KoolSplashState.shown = false
        KoolUpdateState.checked = false
        KoolAdPacing.lastShown = 0L
        KoolAdPacing.minutes = 3
        KoolAdStatus.interstitialShown = 0
        KoolAdStatus.banner = "Sin cargar"
        // The PIN the owner saved on this device: arming needs one.
        app.getSharedPreferences("kool_guard_prefs", Context.MODE_PRIVATE).edit().putString("pin", "1234").commit()
    }

    /**
     * Runs even when the test fails, so the port is released.
     */
    @After
    fun stopServer() = server.stop()

    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the app with a session that a sign-in on this device saved. */
    fun launchSignedIn(): ActivityScenario<MainActivity> {
        // Registering through the repo saves the session in preferences before the activity
        // starts, so the app opens on the guard screen and not on sign-in.
        runBlocking { KoolAuthRepo(app, "kool_guard").register("ana@correo.es", "clave123") }
        return launch().also { waitFor("Guardia") }
    }

    /**
     * Advancing the Compose test clock by 3 s moves past timed opening content before the test
     * looks at the screen.
     */
    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { rule.mainClock.advanceTimeBy(3_000); rule.waitForIdle() }

    /**
     * Polls shown() for up to 10 s and throws a timeout exception if the text never appears.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { shown(text, substring) }

    /**
     * The unmerged tree is searched so text inside merged nodes, such as button labels, is also
     * found.
     */
    fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String) = click(rule.onNodeWithText(text))

    /**
     * performScrollTo throws when the node has no scrollable parent; runCatching ignores that and
     * the click goes ahead.
     */
    fun click(node: SemanticsNodeInteraction) = node.apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }

    fun clickIcon(description: String) = rule.onNodeWithContentDescription(description).performClick().also { rule.waitForIdle() }

    /**
     * Finds the field by its label text; onNodeWithText fails if none or more than one node
     * matches.
     */
    fun type(field: String, value: String) = rule.onNodeWithText(field).performTextInput(value)

    fun register(email: String, password: String = "clave123") {
        click("¿Nuevo aquí? Regístrate gratis")
        // The button label is fixed and does not follow trialDays.
        signIn(email, password, "Empezar 7 días gratis")
    }

    fun signIn(email: String, password: String, button: String = "Iniciar sesión") {
        type("Correo", email)
        type("Contraseña", password)
        click(button)
    }

    fun ownerSignIn() {
        click("Acceso propietario")
        type("Clave de propietario", OWNER_SECRET)
        click("Entrar como propietario")
        waitFor("Guardia")
    }

    /** The server's API as another device uses it: its own saved session, apart from the app's. */
    fun otherDevice(): KoolAuthRepo {
        // Prefixes every preferences name with "other_", so this repo keeps its session apart from
        // the app's in the same process.
        val context = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
        }
        return KoolAuthRepo(context, "kool_guard")
    }
}
