/*
 * Drives the armed guard through Robolectric shadows and checks what it does: accelerometer
 * events, sticky battery broadcasts, granted permissions, a simulated GPS fix and fake cameras go
 * in; screen texts, alarm volume, torch state, started intents and the history kept under "logs"
 * in kool_guard_prefs come out. Each test signs in with launchSignedIn, and the harness's saved
 * PIN 1234 is the right one unless a test removes it. logs() strips the "[date time] " prefix, so
 * the assertions compare only the entry text, newest first.
 */
package com.privetra

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GuardTest : AppHarness() {
    /**
     * The same preferences file in which the harness saved the PIN.
     */
    private val prefs get() = app.getSharedPreferences("kool_guard_prefs", Context.MODE_PRIVATE)

    // The saved history, newest first, without the times.
    private fun logs() = prefs.getString("logs", "")!!.split("\n").filter { it.isNotBlank() }.map { it.substringAfter("] ") }

    /**
     * Types into the PIN field of the disarm dialog, which must already be open.
     */
    private fun enterPin(pin: String) {
        rule.onNodeWithText("Ingresa el PIN").performTextInput(pin)
        click("Desarmar")
    }

    /**
     * Registers a camera with the given lens direction under id; torch checks later look it up by
     * that same id.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    @Test
    fun aJoltSetsOffTheAlarmAndASmallMoveDoesNot() {
        // Sensors must be added before launch, so the app finds the accelerometer when it
        // registers.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        launchSignedIn().use {
            click("ARMAR")
            assertTrue(shown("Escudo armado · Sensor activo"))
            // Sends one reading with all of it on z; 9.8 is gravity at rest.
            fun sample(z: Float) {
                sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).build()
                )
                // Lets the event's effects reach the UI before the next reading or assertion.
                rule.waitForIdle()
            }
            sample(9.8f)
            // 11.5 is below the alarm threshold, 13.4 above it: the threshold lies between them.
            sample(11.5f)
            assertTrue(shown("Escudo armado · Sensor activo"))
            // A move below the threshold leaves the history empty.
            assertEquals(emptyList<String>(), logs())
            sample(13.4f)
            waitFor("¡ALARMA! Intruso detectado por movimiento")
            // siren at the alarm stream's full volume, torch on, the event and the capture logged
            val audio = app.getSystemService(AudioManager::class.java)!!
            // The siren forces the alarm stream to its maximum.
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
            assertTrue(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
            // Newest first: the failed selfie was logged after the alarm; it fails because no
            // camera permission is granted in this test.
            assertEquals(
                listOf("No se pudo sacar el selfie (Movimiento detectado)", "Alarma por movimiento detectado"), logs()
            )
            // a recreated screen (a rotation) still rings; closing the screen ends siren and torch
            it.recreate()
            // After recreate the new screen must still show the alarm and keep the torch on.
            rule.waitForIdle()
            assertTrue(shown("ALARMA"))
            assertTrue(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
        }
        // use{} has closed the scenario, and closing must turn the torch off.
        assertFalse(shadowOf(app.getSystemService(CameraManager::class.java)).getTorchMode("0"))
    }

    @Test
    fun unpluggingTheArmedChargerSetsOffTheAlarmOnce() {
        // A sticky broadcast is kept, so a receiver registered later at once gets the last plugged
        // state.
        fun battery(plugged: Int) =
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        // The charger is plugged before launch, so the app sees it connected from the start.
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        launchSignedIn().use {
            // Index 1 is the second toggle on the guard screen; the order of toggles decides which
            // one is hit.
            click(rule.onAllNodes(isToggleable())[1])
            assertTrue(shown("Protección de carga activa"))
            // Two seconds still plugged in: no alarm.
            rule.mainClock.advanceTimeBy(2_000)
            assertFalse(shown("¡CARGADOR DESCONECTADO!"))
            // EXTRA_PLUGGED 0 means no power source.
            battery(0)
            rule.mainClock.advanceTimeBy(3_000)
            waitFor("¡CARGADOR DESCONECTADO!")
            // A single entry: the unplug is logged once, not on each later check.
            assertEquals(listOf("Alarma por desconexión de cargador"), logs())
        }
    }

    @Test
    fun aWrongPinIsLoggedWithASelfieAndLocationAndTheRightPinDisarms() {
        // With both permissions granted the capture is tried and the location is read.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // The provider must be enabled and a fix simulated before launch so a last known location
        // exists.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.4168
            longitude = -3.7038
            time = System.currentTimeMillis()
        })
        launchSignedIn().use {
            click("ARMAR")
            click("ARMADO")
            enterPin("9999")
            // After the wrong PIN the guard stays armed and shows the error.
            waitFor("PIN incorrecto")
            // no camera here: the capture still calls back, without a photo but with the location
            assertEquals(
                listOf("No se pudo sacar el selfie (PIN fallido)\u2016loc=40.4168,-3.7038", "Intento fallido de PIN"), logs()
            )
            // The right PIN after a wrong one still disarms.
            enterPin("1234")
            waitFor("Desarmado correctamente")
            assertTrue(shown("ARMAR"))
        }
    }

    @Test
    fun aCameraThatBringsNoFrameEndsWithoutAPhoto() {
        // Granted permission plus two cameras, one facing front, make the capture start, but the
        // shadow never delivers a frame.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        launchSignedIn().use {
            click("ARMAR")
            click("ARMADO")
            enterPin("9999")
            // Straight after the wrong PIN only the failed attempt is logged; the capture is still
            // waiting.
            assertEquals(listOf("Intento fallido de PIN"), logs())
            // Six seconds of main-looper time let the capture give up and log its failure.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            rule.waitForIdle()
            assertEquals(listOf("No se pudo sacar el selfie (PIN fallido)", "Intento fallido de PIN"), logs())
        }
    }

    @Test
    fun armingFirstAsksForAPinOfFourDigitsThatStaysWhileArmed() {
        // Without a saved PIN, ARMAR opens the PIN setup instead of arming.
        prefs.edit().remove("pin").commit()
        launchSignedIn().use {
            click("ARMAR")
            // The setup dialog is the only node with a text-input action.
            val field = rule.onNode(hasSetTextAction())
            field.performTextInput("12")
            click("Guardar")
            // Two digits are refused: the dialog stays open and nothing is saved.
            assertTrue(shown("Guardar"))
            assertEquals(null, prefs.getString("pin", null))
            field.performTextClearance()
            field.performTextInput("4321")
            click("Guardar")
            assertFalse(shown("Guardar"))
            assertEquals("4321", prefs.getString("pin", null))
            click("ARMAR")
            // PIN setup is disabled while armed, so the PIN cannot be changed to bypass disarming.
            rule.onNodeWithText("Configurar PIN de seguridad").assertIsNotEnabled()
            click("ARMADO")
            enterPin("1234")
            assertTrue(shown("PIN incorrecto"))
            enterPin("4321")
            waitFor("Desarmado correctamente")
            rule.onNodeWithText("Configurar PIN de seguridad").assertIsEnabled()
        }
    }

    // Native graphics: the selfie shown is the JPEG really decoded, not legacy graphics' stand-in bitmap.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun historyKeepsThirtyEntriesNewestFirstWithPhotoAndLocationUntilCleared() {
        // A real JPEG in filesDir/intrusos, so the history can decode and show it under native
        // graphics.
        val photo = File(app.filesDir, "intrusos/intruso_1.jpg").apply { parentFile!!.mkdirs() }
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // One entry with photo and location, then 29 older ones: 30 in all, the history's limit.
        val seeded = listOf("[02/01 10:00:00] Selfie del intruso (PIN fallido)\u2016foto=intruso_1.jpg\u2016loc=40.4168,-3.7038") +
            (1..29).map { "[01/01 10:00:00] Entrada $it" }
        prefs.edit().putString("logs", seeded.joinToString("\n")).commit()
        launchSignedIn().use {
            click("ARMAR")
            click("ARMADO")
            // The wrong PIN adds two entries, giving 32; trimming to 30 drops Entrada 29 and 28,
            // so Entrada 27 ends up last.
            enterPin("9999")
        }
        // A second launch after the first scenario closed, so the history is read back from
        // preferences.
        launch().use {
            click("Historial")
            assertEquals(30, logs().size)
            assertEquals(listOf("No se pudo sacar el selfie (PIN fallido)", "Intento fallido de PIN"), logs().take(2))
            assertEquals("Entrada 27", logs().last())
            assertTrue(shown("[02/01 10:00:00] Selfie del intruso (PIN fallido)"))
            // The photo and location metadata after the ‖ separator are not shown as text.
            assertFalse(shown("foto=", substring = true))
            rule.onNodeWithContentDescription("Selfie del intruso").assertExists()
            click("Ver ubicación: 40.4168,-3.7038")
            // Opening the location starts a geo: intent with the same coordinates as point and
            // query.
            assertEquals("geo:40.4168,-3.7038?q=40.4168,-3.7038", shadowOf(app as android.app.Application).nextStartedActivity.data.toString())
            // Clearing the history also deletes the selfie files it referred to.
            click("Borrar")
            assertTrue(shown("Sin intrusiones registradas"))
            assertFalse(photo.exists())
            assertEquals(emptyList<String>(), logs())
        }
    }
}
