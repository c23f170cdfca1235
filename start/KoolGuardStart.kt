// Starts Kool Guard under Robolectric, its Android host here (the README's start command):
// the server stand-in on a free loopback port, KoolApplication, then MainActivity; lets the splash
// pass, prints the texts on screen and saves target/kool-guard.png.
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.privetra.kool_guard.MainActivity
import java.io.File
import koolserver.KoolServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Runs the app as a JUnit test so Robolectric hosts it; native graphics make view.draw render real
 * pixels, and the qualifiers fix the screen size and density.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class KoolGuardStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // The owner secret comes from a system property and may be null; the server's data stays
        // in target/kool-server between runs.
        val server = KoolServer.start(0, System.getProperty("kool.ownerSecret"), File("target/kool-server"), 7)
        System.setProperty("kool.authUrl", server.url())
        System.setProperty("kool.configUrl", server.url() + "/apks/latest.json")
        println("Kool server stand-in: " + server.url())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(3_000)
            rule.waitForIdle()
            // Matches every node that carries a Text property.
            val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }
            // The unmerged tree lists texts nested inside merged nodes too; each node may hold
            // several texts.
            rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  " + it.text) }
            // onActivity runs on the main thread, where the view can be drawn.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the size of the decor view, so the whole window is captured.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/kool-guard.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to " + out.path)
            }
        }
        // Stopped only after the scenario has closed.
        server.stop()
    }
}
