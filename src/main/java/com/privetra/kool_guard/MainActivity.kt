/*
 * Guards the phone with an alarm. Two guards feed one shared alarmActive flag: an accelerometer
 * listener and a once-per-second battery poll. That flag drives the siren, the torch and every
 * state colour on the screen. Arming needs a saved PIN, and every disarm goes through a PIN dialog
 * checked against the stored "pin". Motion alarms and wrong PINs write a log entry and call snap,
 * which adds an IntruderCam result. addLog and snap keep the log newest-first, capped at 30, and
 * saved as newline-joined text under "logs". MainActivity only hosts GuardHome inside KoolAppGate,
 * passing the selected tab and the interstitial callback.
 */
package com.privetra.kool_guard

import android.Manifest
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.BatteryManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import com.privetra.core.KoolAppGate
import com.privetra.core.KoolTopBar
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pairs of version label and release note, handed to KoolTopBar together with the session and the
 * owner-panel and logout callbacks.
 */
private val CHANGELOG = listOf(
    "1.0" to "Sensor de movimiento, alarma de cargador, PIN y selfie del intruso con ubicación."
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The content lambda receives a session and three callbacks, and only showInterstitial
            // reaches GuardHome, as onTriggerAd.
            KoolAppGate(
                appId = "kool_guard",
                appName = "Kool Guard",
                priceLabel = "1,99 €/mes",
                startIoAppId = "kool_guard",
                startIoKey = null,
                colorA = Color(0xFF00E676),
                colorB = Color(0xFF69F0AE),
                colorC = Color(0xFF04140B),
                colorD = Color(0xFF0E1D15)
            ) { session, showInterstitial, openOwnerPanel, logout ->
                var screen by remember { mutableIntStateOf(0) }
                // screen is plain remember, so a recreated activity returns to tab 0. GuardHome
                // treats any value other than 0 as the history tab.
                Scaffold(
                    containerColor = Color(0xFF04140B),
                    topBar = { KoolTopBar("Kool Guard", session, CHANGELOG, openOwnerPanel, logout) },
                    bottomBar = {
                        NavigationBar(containerColor = Color(0xFF0E1D15)) {
                            NavigationBarItem(
                                selected = screen == 0, onClick = { screen = 0 },
                                icon = { Icon(Icons.Rounded.Shield, null) }, label = { Text("Guardia") }
                            )
                            NavigationBarItem(
                                selected = screen == 1, onClick = { screen = 1 },
                                icon = { Icon(Icons.Rounded.History, null) }, label = { Text("Historial") }
                            )
                        }
                    }
                ) { innerPadding ->
                    GuardHome(Modifier.padding(innerPadding), screen, onTriggerAd = showInterstitial)
                }
            }
        }
    }
}

/**
 * Holds all guard state and effects in one composable, so switching tabs does not stop the sensor,
 * the charger poll or the siren. The dialogs are drawn after the tab content, whichever tab is
 * showing.
 */
@Composable
fun GuardHome(modifier: Modifier = Modifier, screen: Int, onTriggerAd: () -> Unit) {
    val context = LocalContext.current
    // This one preferences file holds both keys the screen uses: "pin" and "logs".
    val preferences = remember { context.getSharedPreferences("kool_guard_prefs", Context.MODE_PRIVATE) }

    // Until a PIN has been saved there is none, and arming asks for one first.
    var pinCode by remember { mutableStateOf(preferences.getString("pin", "") ?: "") }
    // Saved with the screen, so a recreated activity (a rotation, say) stays armed and ringing.
    var armedMotion by rememberSaveable { mutableStateOf(false) }
    var armedCharger by rememberSaveable { mutableStateOf(false) }
    var alarmActive by rememberSaveable { mutableStateOf(false) }
    // Dialog flags and typed inputs are plain remember, so an open dialog closes on recreation
    // while the armed and alarm state survives.
    var showDisarmDialog by remember { mutableStateOf(false) }
    var showPinChangeDialog by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    var newPinInput by remember { mutableStateOf("") }
    // Rebuilt from "logs" by splitting on newlines and dropping blank lines. This matches the
    // newline-joined, newest-first text that addLog and snap write back.
    val intruderLogs = remember { mutableStateListOf<String>().apply {
        val saved = preferences.getString("logs", "")
        if (!saved.isNullOrBlank()) addAll(saved.split("\n").filter { it.isNotBlank() })
    }}
    var statusMsg by rememberSaveable { mutableStateOf("Sistema en espera · Toca el escudo") }

    // Uses the default alarm tone, or the ringtone if no alarm tone is set. getRingtone can return
    // null, so every later call goes through ?. and play and stop both act on this one remembered
    // instance.
    val alertPlayer = remember {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        RingtoneManager.getRingtone(context, uri)
    }

    // The result callback is empty, so arming never waits for or checks what the user granted.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // Recomputed on every recomposition. The shield, colours and PIN button all use it, so either
    // guard alone counts as armed.
    val isArmed = armedMotion || armedCharger

    // Siren at full alarm volume plus torch while the alarm is active
    LaunchedEffect(alarmActive) {
        // cameraIdList can throw; a null id simply skips both torch calls.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraId = try { cameraManager.cameraIdList.firstOrNull() } catch (_: Throwable) { null }
        if (alarmActive) {
            try {
                val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Forces the alarm stream to its maximum with flag 0, so no volume panel appears.
                audio.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0
                )
            } catch (_: Throwable) { }
            try { alertPlayer?.play() } catch (_: Throwable) { }
            if (cameraId != null) try { cameraManager.setTorchMode(cameraId, true) } catch (_: Throwable) { }
            // Siren and torch end with the screen too; a recreated screen starts its own.
            try { awaitCancellation() } finally {
                // This finally runs when alarmActive turns false, because the key change cancels
                // the effect, or when the screen leaves composition.
                try { alertPlayer?.stop() } catch (_: Throwable) { }
                if (cameraId != null) try { cameraManager.setTorchMode(cameraId, false) } catch (_: Throwable) { }
            }
        } else {
            // Runs on first composition and after each disarm, repeating the stop and torch-off
            // that the cancelled effect's finally already did.
            try { alertPlayer?.stop() } catch (_: Throwable) { }
            if (cameraId != null) try { cameraManager.setTorchMode(cameraId, false) } catch (_: Throwable) { }
        }
    }

    // Keyed on armedMotion, so every arm builds a fresh listener with no baseline and an unset
    // latch, and the dispose below unregisters it. When disarmed, the listener is built but never
    // registered.
    DisposableEffect(armedMotion) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val motionListener = object : SensorEventListener {
            private var lastX = 0f
            private var lastY = 0f
            private var lastZ = 0f
            // Set by the first reading, so the position the phone had when armed is the reference
            // point.
            private var hasBaseline = false
            // Latches after one alarm, so a single listener raises at most one alarm; a new
            // listener only comes from re-arming.
            private var triggered = false

            override fun onSensorChanged(evt: SensorEvent) {
                // Both flags are Compose state read through their delegates, so each reading sees
                // the current values. While the alarm rings, readings are ignored and the stored
                // position is not updated.
                if (!armedMotion) return
                if (alarmActive) return

                val ax = evt.values[0]
                val ay = evt.values[1]
                val az = evt.values[2]

                // The first reading only sets the resting position
                if (!hasBaseline) {
                    lastX = ax
                    lastY = ay
                    lastZ = az
                    hasBaseline = true
                    return
                }

                // Compared with the previous reading, not the first one, since the stored values
                // move on every event. At rest z is about 9.8; a next reading of 12.0 gives a
                // delta of 2.2. Slow drift of 1.0 per reading never trips.
                val deltaX = kotlin.math.abs(ax - lastX)
                val deltaY = kotlin.math.abs(ay - lastY)
                val deltaZ = kotlin.math.abs(az - lastZ)

                lastX = ax
                lastY = ay
                lastZ = az

                // One axis over 1.8 is enough, so a sharp jolt along a single direction triggers.
                if (deltaX > 1.8f || deltaY > 1.8f || deltaZ > 1.8f) {
                    if (!triggered) {
                        triggered = true
                        // The alarm is set before the log and snap, so the siren effect starts
                        // from this change even if the photo takes a while.
                        alarmActive = true
                        statusMsg = "¡ALARMA! Intruso detectado por movimiento"
                        addLog(intruderLogs, preferences, "Alarma por movimiento detectado")
                        snap(context, intruderLogs, preferences, "Movimiento detectado")
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
        }
        // A phone without an accelerometer stays shown as armed but never raises a motion alarm.
        if (armedMotion && accel != null) {
            sensorManager.registerListener(motionListener, accel, SensorManager.SENSOR_DELAY_NORMAL)
        }
        onDispose {
            sensorManager.unregisterListener(motionListener)
        }
    }

    // Polls the sticky battery broadcast once per second while the charger guard is armed
    LaunchedEffect(armedCharger) {
        while (armedCharger) {
            // A null receiver registers nothing and just returns the current sticky battery
            // intent.
            val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // EXTRA_PLUGGED is 0 on battery power, and a null intent also counts as 0. Arming
            // while unplugged therefore raises the alarm on the first pass.
            val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            // Skipped while an alarm is active, so the loop keeps polling without logging again.
            // Unlike the motion path, no photo is taken here.
            if (plugged == 0 && !alarmActive) {
                alarmActive = true
                statusMsg = "¡CARGADOR DESCONECTADO!"
                addLog(intruderLogs, preferences, "Alarma por desconexión de cargador")
            }
            delay(1000)
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "radar")
    // Runs 0.72 to 1 and back every second, scaling only the outer halo's alpha.
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000), RepeatMode.Reverse),
        label = "pulse"
    )

    // Alarm outranks armed, which outranks idle. The inner disc, icon and label follow the same
    // priority.
    val ringColor = when {
        alarmActive -> Color(0xFFFF1744)
        isArmed -> Color(0xFF00E676)
        else -> Color(0xFF2B4034)
    }

    when (screen) {
        0 -> {
            Column(
                modifier = modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(210.dp)
                        .clickable {
                            // Tapping the shield when idle arms only the motion guard, once a PIN
                            // is set; in any other state it asks for the PIN rather than disarming
                            // directly.
                            if (!isArmed && !alarmActive) {
                                // With no PIN, the tap only opens the new-PIN dialog and returns;
                                // nothing is armed, so the user must tap again after saving.
                                if (pinCode.isEmpty()) { newPinInput = ""; showPinChangeDialog = true; return@clickable }
                                // Permissions, the ad and arming start in the same click, and
                                // arming does not wait for either of the first two.
                                askPerms(launcher)
                                onTriggerAd()
                                armedMotion = true
                                statusMsg = "Escudo armado · Sensor activo"
                            } else {
                                // Also reached while the alarm rings, so the only way to silence
                                // it is the PIN dialog.
                                pinInput = ""
                                showDisarmDialog = true
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // For the 210 dp box, minDimension is 210, giving radii of 105, about 93.3
                        // and 84 dp. The halo alpha moves between about 0.10 and 0.14.
                        drawCircle(color = ringColor.copy(alpha = 0.14f * pulse), radius = size.minDimension / 2f)
                        drawCircle(color = ringColor.copy(alpha = 0.25f), radius = size.minDimension / 2.25f, style = Stroke(width = 3f))
                        drawCircle(color = ringColor, radius = size.minDimension / 2.5f, style = Stroke(width = 12f))
                    }

                    Box(
                        modifier = Modifier
                            .size(134.dp)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.verticalGradient(
                                    when {
                                        alarmActive -> listOf(Color(0xFFEF4444), Color(0xFF991B1B))
                                        isArmed -> listOf(Color(0xFF00E676), Color(0xFF059669))
                                        else -> listOf(Color(0xFF1A2E23), Color(0xFF0E1B14))
                                    }
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                imageVector = when {
                                    alarmActive -> Icons.Rounded.Warning
                                    isArmed -> Icons.Rounded.VerifiedUser
                                    else -> Icons.Rounded.Shield
                                },
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = if (!isArmed && !alarmActive) Color(0xFF69F0AE) else Color(0xFF04140B)
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = when {
                                    alarmActive -> "ALARMA"
                                    isArmed -> "ARMADO"
                                    else -> "ARMAR"
                                },
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Black,
                                color = if (!isArmed && !alarmActive) Color.White else Color(0xFF04140B)
                            )
                        }
                    }
                }

                // Shows the latest statusMsg, tinted with the same state colour as the ring.
                Surface(
                    modifier = Modifier.border(1.dp, ringColor.copy(alpha = 0.35f), RoundedCornerShape(99.dp)),
                    shape = RoundedCornerShape(99.dp), color = ringColor.copy(alpha = 0.14f)
                ) {
                    Text(statusMsg, modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, fontWeight = FontWeight.Bold)
                }

                // Turning on follows the shield's path, PIN check included, but arms only this
                // guard. Turning off opens the disarm dialog, and the switch stays on because
                // checked comes from armedMotion.
                GuardSensorCard(Icons.Rounded.Sensors, "Sensor de Movimiento", "Dispara sirena + linterna si mueven el móvil", armedMotion, Color(0xFF00E676)) {
                    if (it) {
                        if (pinCode.isEmpty()) { newPinInput = ""; showPinChangeDialog = true; return@GuardSensorCard }
                        askPerms(launcher)
                        onTriggerAd()
                        armedMotion = true
                        statusMsg = "Vigilancia de movimiento activa"
                    } else {
                        pinInput = ""
                        showDisarmDialog = true
                    }
                }
                // Same flow as the motion card but for armedCharger. A correct PIN in the disarm
                // dialog clears both guards, not only this one.
                GuardSensorCard(Icons.Rounded.BatteryChargingFull, "Alarma de Cargador", "Alerta instantánea al desconectar el cable", armedCharger, Color(0xFF69F0AE)) {
                    if (it) {
                        if (pinCode.isEmpty()) { newPinInput = ""; showPinChangeDialog = true; return@GuardSensorCard }
                        askPerms(launcher)
                        onTriggerAd()
                        armedCharger = true
                        statusMsg = "Protección de carga activa"
                    } else {
                        pinInput = ""
                        showDisarmDialog = true
                    }
                }

                // Takes the remaining height, pushing the PIN button to the bottom of the column.
                Spacer(Modifier.weight(1f))
                // Only while disarmed: changing the PIN of an armed phone would disarm it.
                OutlinedButton(
                    onClick = { newPinInput = ""; showPinChangeDialog = true }, enabled = !isArmed && !alarmActive,
                    modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(14.dp)
                ) { Text("Configurar PIN de seguridad") }
            }
        }
        else -> {
            Column(
                modifier = modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Historial de Eventos", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = Color.White)
                    if (intruderLogs.isNotEmpty()) {
                        // Clears the list, the saved "logs" key and every file in
                        // filesDir/intrusos. If that folder is missing, listFiles gives null and
                        // nothing is deleted.
                        TextButton(onClick = {
                            intruderLogs.clear()
                            preferences.edit().remove("logs").apply()
                            File(context.filesDir, "intrusos").listFiles()?.forEach { it.delete() }
                        }) { Text("Borrar") }
                    }
                }

                if (intruderLogs.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(Icons.Rounded.VerifiedUser, null, modifier = Modifier.size(64.dp), tint = Color(0xFF2B4034))
                            Spacer(Modifier.height(8.dp))
                            Text("Sin intrusiones registradas", color = Color(0xFF94A3B8))
                        }
                    }
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Items are addressed by index into intruderLogs, so row 0 is the newest
                        // entry. GuardHomeItemContent builds each row from the list and that
                        // index.
                        items(intruderLogs.size) { GuardHomeItemContent(intruderLogs, context)(this, it) }
                    }
                }
            }
        }
    }

    // Accepts any characters up to 6, unlike the digit-only new-PIN field. The input is cleared
    // after every attempt, right or wrong.
    if (showDisarmDialog) {
        AlertDialog(
            onDismissRequest = { showDisarmDialog = false },
            title = { Text("Desarmar Alarma") },
            text = {
                OutlinedTextField(value = pinInput, onValueChange = { if (it.length <= 6) pinInput = it }, label = { Text("Ingresa el PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), shape = RoundedCornerShape(12.dp))
            },
            confirmButton = {
                Button(onClick = {
                    if (pinInput == pinCode) {
                        // Clearing all three stops the siren and torch effect, unregisters the
                        // motion listener and ends the charger loop.
                        alarmActive = false; armedMotion = false; armedCharger = false
                        statusMsg = "Desarmado correctamente"
                        addLog(intruderLogs, preferences, "Sistema desarmado con PIN")
                        showDisarmDialog = false
                    } else {
                        // A wrong PIN leaves the dialog open and the alarm state unchanged. It
                        // logs the attempt and calls snap for a photo.
                        statusMsg = "PIN incorrecto"; addLog(intruderLogs, preferences, "Intento fallido de PIN")
                        snap(context, intruderLogs, preferences, "PIN fallido")
                    }
                    pinInput = ""
                }) { Text("Desarmar") }
            },
            dismissButton = { TextButton(onClick = { showDisarmDialog = false }) { Text("Cancelar") } }
        )
    }

    // Typing is limited to at most 6 digits. Saving needs at least 4, so a shorter entry leaves
    // the dialog open with no message.
    if (showPinChangeDialog) {
        AlertDialog(
            onDismissRequest = { showPinChangeDialog = false },
            title = { Text("Nuevo PIN") },
            text = {
                OutlinedTextField(value = newPinInput, onValueChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) newPinInput = it }, label = { Text("Nuevo PIN") }, singleLine = true, shape = RoundedCornerShape(12.dp))
            },
            confirmButton = {
                Button(onClick = {
                    if (newPinInput.length >= 4) {
                        pinCode = newPinInput
                        // Saved with apply, so the write is asynchronous while pinCode updates at
                        // once for the disarm comparison.
                        preferences.edit().putString("pin", pinCode).apply()
                        showPinChangeDialog = false
                    }
                }) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showPinChangeDialog = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * The switch reports the requested state to the caller and moves only when the caller's checked
 * value changes. The border uses the accent colour only while checked.
 */
@Composable
private fun GuardSensorCard(icon: ImageVector, title: String, subtitle: String, checked: Boolean, accent: Color, onCheckedChange: (Boolean) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, if (checked) accent.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.05f), RoundedCornerShape(18.dp)),
        shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF0E1D15))
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(accent.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = accent)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Color.White)
                Text(subtitle, fontSize = 12.sp, color = Color(0xFF94A3B8))
            }
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

/**
 * Builds a "[timestamp] text" entry with day, month and time but no year, in the default locale.
 * It prepends the entry, then rewrites the whole list under "logs". Each call adds one entry, so
 * one removal keeps the list at 30 or fewer.
 */
private fun addLog(list: SnapshotStateList<String>, prefs: SharedPreferences, text: String) {
    val sdf = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())
    list.add(0, "[${sdf.format(Date())}] $text")
    if (list.size > 30) list.removeAt(list.lastIndex)
    prefs.edit().putString("logs", list.joinToString("\n")).apply()
}

/**
 * Asks for camera, fine location and coarse location in one request. The launcher's empty callback
 * discards the result.
 */
private fun askPerms(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
    launcher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
}

private fun snap(context: Context, list: SnapshotStateList<String>, prefs: SharedPreferences, reason: String) {
    IntruderCam.capture(context) { r ->
        val sdf = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault())
        val loc = if (r.lat != null && r.lon != null) {
            "\u2016loc=${r.lat},${r.lon}"
        } else {
            ""
        }
        val photo = if (r.photo != null) {
            "\u2016foto=${r.photo.name}"
        } else {
            ""
        }
        list.add(
            0,
            "[${sdf.format(Date())}] ${if (r.photo != null) "Selfie del intruso" else "No se pudo sacar el selfie"} ($reason)$photo$loc"
        )
        // Same 30-entry cap and full rewrite of "logs" as addLog, so both writers keep one
        // consistent format.
        if (list.size > 30) list.removeAt(list.lastIndex)
        prefs.edit().putString("logs", list.joinToString("\n")).apply()
    }
}
