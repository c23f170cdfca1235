package com.privetra.core

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** LevelPlay ids per app, keyed by the last segment of the app's package. */
val KOOL_LEVELPLAY_IDS: Map<String, KoolLevelPlayIds> = mapOf(
    "kool_guard" to KoolLevelPlayIds("kool_guard_app", "kool_guard_banner", "kool_guard_interstitial"),
)

// The gate's states, read and written by KoolAppGateContent and KoolSessionRefresh.
fun gateSession(state: MutableState<KoolSession>): KoolSession = state.value
fun setGateSession(state: MutableState<KoolSession>, session: KoolSession) { state.value = session }
fun gateNowTick(state: MutableLongState): Long = state.longValue
fun gateOwnerDialogShown(state: MutableState<Boolean>): Boolean = state.value
fun setGateOwnerDialogShown(state: MutableState<Boolean>, shown: Boolean) { state.value = shown }

/**
 * The sign-in gate: sign-in, paywall or the app (KoolAppGateContent), themed with the four colours,
 * with the app's interstitial and the owner panel.
 */
@Composable
fun KoolAppGateInner(
    appId: String,
    appName: String,
    priceLabel: String,
    startIoAppId: String,
    startIoKey: String?,
    colorA: Color,
    colorB: Color,
    colorC: Color,
    colorD: Color,
    content: @Composable (KoolSession, showInterstitial: () -> Unit, openOwnerPanel: () -> Unit, logout: () -> Unit) -> Unit
) {
    val context = LocalContext.current
    val repo = remember(appId) { KoolAuthRepo(context, appId) }
    val session = remember(repo) { mutableStateOf(repo.loadSession()) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val ownerDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The tick makes canUse be checked again while the app stays open, so an ended trial shows the paywall.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    LaunchedEffect(appId) { KoolAdPacing.refresh(appId) }

    val adsReady = KoolAdStatus.ready
    val lp = KOOL_LEVELPLAY_IDS[appId]
    val retryHandler = remember { Handler(Looper.getMainLooper()) }
    val loadFails = remember { Ref.IntRef() }
    val interstitialAd = remember(lp) {
        lp?.let { ids ->
            LevelPlayInterstitialAd(ids.interstitial).also {
                it.setListener(KoolInterstitialRetryListener(loadFails, retryHandler, it))
            }
        }
    }
    LaunchedEffect(adsReady, interstitialAd) { if (adsReady) interstitialAd?.loadAd() }
    DisposableEffect(retryHandler) { AppGateRetryDisposable(retryHandler) }

    val showInterstitial: () -> Unit = {
        val time = System.currentTimeMillis()
        val ad = interstitialAd
        if (!session.value.isAdFree && ad != null && ad.isAdReady && KoolAdPacing.canShow(time) && context is Activity) {
            ad.showAd(context)
            KoolAdPacing.lastShown = time
            KoolAdStatus.interstitialShown++
        }
    }

    // The composable content is a Function6 (its 4 parameters, the composer and the changed flags).
    val gate = KoolAppGateContent(
        appName, priceLabel, repo, scope, session, now, adsReady, lp, appId, uncheckedCast(content), showInterstitial, ownerDialog
    )
    MaterialTheme(colorScheme = darkColorScheme(primary = colorA, secondary = colorB, background = colorC, surface = colorD)) {
        Surface(Modifier.fillMaxSize(), color = colorC, content = gate as Any as @Composable () -> Unit)
    }
}

// A plain JVM cast: Kotlin's own cast to a function type checks the arity, which a composable lambda
// (ComposableLambdaImpl, a Function2 first) fails.
@Suppress("UNCHECKED_CAST")
private fun <T> uncheckedCast(value: Any): T = value as T

/** Re-enters [KoolAppGateInner] with the captured arguments (the gate's recompose scope). */
fun recomposeGate(
    appId: String, appName: String, priceLabel: String, startIoAppId: String, startIoKey: String,
    colorA: Long, colorB: Long, colorC: Long, colorD: Long,
    content: Function6<*, *, *, *, *, *, *>, changed: Int, defaults: Int,
    composer: Composer?, flags: Int?
): Any? {
    val gate: @Composable () -> Unit = {
        KoolAppGateInner(
            appId, appName, priceLabel, startIoAppId, startIoKey,
            Color(colorA.toULong()), Color(colorB.toULong()), Color(colorC.toULong()), Color(colorD.toULong()),
            uncheckedCast<@Composable (KoolSession, () -> Unit, () -> Unit, () -> Unit) -> Unit>(content)
        )
    }
    @Suppress("UNCHECKED_CAST")
    (gate as Any as Function2<Composer, Int, Unit>).invoke(composer!!, flags ?: (changed or 1))
    return Unit
}

@Composable
fun KoolAuthScreen(appName: String, priceLabel: String, repo: KoolAuthRepo, onLoggedIn: (KoolSession) -> Unit) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val isRegister = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val ownerSecret = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text(appName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("7 días gratis, después $priceLabel", textAlign = TextAlign.Center)
        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it.trim() },
            label = { Text("Correo") }, singleLine = true, modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = { scope.launch { submitKoolAuth(loading, error, isRegister, email, password, repo, onLoggedIn) } },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth()
        ) { LoginButtonLabel(loading, isRegister) }
        TextButton(onClick = { isRegister.value = !isRegister.value; error.value = null }) { RegisterToggleLabel(isRegister) }
        val secret = ownerSecret.value
        if (secret == null) {
            TextButton(onClick = { ownerSecret.value = "" }) { Text("Acceso propietario") }
        } else {
            OutlinedTextField(
                value = secret, onValueChange = { ownerSecret.value = it },
                label = { Text("Clave de propietario") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            OutlinedButton(
                onClick = {
                    scope.launch {
                        loading.value = true
                        error.value = null
                        try {
                            onLoggedIn(repo.ownerMagic(secret))
                        } catch (exception: Exception) {
                            error.value = exception.message ?: "Error"
                        }
                        loading.value = false
                    }
                },
                enabled = !loading.value
            ) { Text("Entrar como propietario") }
        }
    }
}

@Composable
fun KoolPaywallScreen(appName: String, priceLabel: String, session: KoolSession, onRefresh: () -> Unit, onLogout: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text(appName, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Tu acceso ha terminado", fontWeight = FontWeight.Bold)
        Text("Sigue usando $appName por $priceLabel. Pídelo en la comunidad:", textAlign = TextAlign.Center)
        KoolLink(session.discordUrl)
        Button(onClick = onRefresh, modifier = Modifier.fillMaxWidth()) { Text("Comprobar de nuevo") }
        TextButton(onClick = onLogout) { Text("Cerrar sesión") }
    }
}

@Composable
private fun KoolLink(url: String) {
    val uriHandler = LocalUriHandler.current
    Text(
        url, color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline,
        modifier = Modifier.clickable { runCatching { uriHandler.openUri(url) } }
    )
}

@Composable
fun KoolOwnerPanelDialog(appName: String, token: String, ownerEmail: String, repo: KoolAuthRepo, onDismiss: () -> Unit) {
    val targetEmail = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val users = remember { mutableStateOf<List<KoolAdminUser>>(emptyList()) }
    val customDays = remember { mutableStateOf("") }
    val fmt = remember { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(token) { loadUsers(msg, users, repo, token) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Panel de propietario · $appName") },
        text = {
            Column {
                Text(
                    "LevelPlay ${KoolAdStatus.appId} · ${KoolAdStatus.init}\nBanner: ${KoolAdStatus.banner}\n" +
                        "Interstitial: ${KoolAdStatus.interstitial} · mostrados: ${KoolAdStatus.interstitialShown}",
                    style = MaterialTheme.typography.labelSmall
                )
                KoolOwnerPanelContent(targetEmail, scope, repo, token, msg, users, customDays, ownerEmail, fmt)()
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}

private suspend fun loadUsers(msg: MutableState<String>, users: MutableState<List<KoolAdminUser>>, repo: KoolAuthRepo, token: String) {
    try {
        users.value = repo.listUsers(token)
    } catch (exception: Exception) {
        msg.value = exception.message ?: "Error"
    }
}

/** Runs an owner action on [email]; the message tells the outcome and the list is loaded again. */
internal fun grant(
    scope: CoroutineScope, msg: MutableState<String>, users: MutableState<List<KoolAdminUser>>, repo: KoolAuthRepo,
    token: String, email: String, action: String, days: Int, label: String
) {
    scope.launch {
        try {
            repo.setStatus(token, email, action, days)
            msg.value = "$label: $email"
        } catch (exception: Exception) {
            msg.value = exception.message ?: "Error"
            return@launch
        }
        loadUsers(msg, users, repo, token)
    }
}

internal fun runOwnerPanelUserAction(
    user: KoolAdminUser, scope: CoroutineScope, msg: MutableState<String>, users: MutableState<List<KoolAdminUser>>, repo: KoolAuthRepo, token: String
): Any? = grant(scope, msg, users, repo, token, user.email, "VIP", 0, "VIP de por vida")

internal fun runOwnerPanelIndexedUserAction(
    index: Int, user: KoolAdminUser, scope: CoroutineScope, msg: MutableState<String>, users: MutableState<List<KoolAdminUser>>, repo: KoolAuthRepo, token: String
): Any? {
    if (index > 0) grant(scope, msg, users, repo, token, user.email, "DAYS", index, "+$index días")
    return Unit
}

@Composable
internal fun SmallBtn(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp), modifier = Modifier.height(32.dp)) {
        Text(text, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

@Composable
fun KoolLevelPlayBanner(adUnitId: String, appId: String = "") {
    val context = LocalContext.current
    val retryHandler = remember { Handler(Looper.getMainLooper()) }
    val banner = remember(adUnitId) { LevelPlayBannerAdView(context, adUnitId) }
    DisposableEffect(banner) {
        var fails = 0
        banner.setBannerListener(object : LevelPlayBannerAdViewListener {
            override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
                fails = 0
                KoolAdStatus.banner = "Listo (LevelPlay)"
                Log.i("KoolAds", "banner LISTO $appId")
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                KoolAdStatus.banner = "Fallo: $error (reintento automático)"
                Log.w("KoolAds", "banner FALLO $appId: $error")
                fails++
                retryHandler.postDelayed({ banner.loadAd() }, KoolAdRetry.delay(fails))
            }
        })
        banner.loadAd()
        LevelPlayBannerDisposable(retryHandler, banner)
    }
    AndroidView(factory = { banner }, modifier = Modifier.fillMaxWidth().height(50.dp))
}

@Composable
fun KoolHouseBanner(appId: String) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Kool Apps · $appId · más apps en la comunidad Kool", style = MaterialTheme.typography.labelMedium)
    }
}

internal val changelogButtonLabel: @Composable RowScope.() -> Unit = { Text("Novedades") }

@Composable
fun KoolAvatar(avatar: ImageBitmap, size: Dp) {
    Image(avatar, contentDescription = null, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
}

/**
 * The app's top bar: the app icon as avatar, the name (tap: about view with the account and the
 * changelog), the owner panel for owners and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KoolTopBar(
    appName: String,
    session: KoolSession,
    changelog: List<Pair<String, String>>,
    onOpenOwnerPanel: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    val avatar = remember {
        // Looked up by name, as the splash does with its logo.
        val id = context.resources.getIdentifier("kool_topbar_icon", "drawable", context.packageName)
        if (id != 0) BitmapFactory.decodeResource(context.resources, id)?.asImageBitmap() else null
    }
    val showAbout = remember { mutableStateOf(false) }
    val showChangelog = remember { mutableStateOf(false) }
    TopAppBar(
        navigationIcon = { if (avatar != null) Box(Modifier.padding(horizontal = 12.dp)) { KoolTopBarAvatar(avatar)() } },
        title = { Text(appName, fontWeight = FontWeight.Bold, modifier = Modifier.clickable { showAbout.value = true }) },
        actions = {
            if (session.isOwner) {
                IconButton(onClick = onOpenOwnerPanel) { Icon(Icons.Rounded.AdminPanelSettings, contentDescription = "Panel de propietario") }
            }
            IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = "Cerrar sesión") }
        }
    )
    if (showAbout.value) {
        AlertDialog(
            onDismissRequest = { showAbout.value = false },
            title = { Text(appName) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Cuenta: ${session.email}")
                    Text("Estado: ${session.subscriptionStatus}")
                    Text("Días de prueba restantes: ${session.remainingTrialDays()}")
                    KoolLink(session.discordUrl)
                }
            },
            confirmButton = { TextButton(onClick = { showAbout.value = false }) { Text("Cerrar") } },
            dismissButton = { ChangelogButton(changelog, showAbout, showChangelog)() }
        )
    }
    if (showChangelog.value) {
        AlertDialog(
            onDismissRequest = { showChangelog.value = false },
            title = { Text("Historial de cambios") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    changelog.forEach { (version, notes) ->
                        Text("Versión $version", fontWeight = FontWeight.Bold)
                        Text(notes)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showChangelog.value = false }) { Text("Cerrar") } }
        )
    }
}
