/*
 * Shows a branded splash screen and wraps an app so that the splash appears once on top of it.
 * KoolSplash runs its fade and spring entry animations alongside an endless spin and pulse, and
 * calls its callback after a fixed 2300 ms delay. The delay does not wait for the animations.
 * KoolAppGate draws the app, the splash and KoolUpdateHost in one Box. It uses the shared
 * KoolSplashState.shown flag so the splash is skipped once it has finished, and it passes the
 * splash's end to the update host as its boolean argument.
 */
package com.privetra.core

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Brand splash. The logo is the drawable named kool_logo_original, looked up
 * by name and drawn unmodified; it fades and springs in over a pulsing radial
 * glow and two counter-rotating dashed rings. [onFinished] is called after 2.3 s.
 */
@Composable
fun KoolSplash(onFinished: () -> Unit) {
    val context = LocalContext.current
    // remember decodes the bitmap only on the first composition and reuses it on recompositions;
    // if the lookup or decode yields null, only the backdrop is drawn.
    val logo = remember {
        // Looked up by name; an id of 0 means the drawable is absent.
        val id = context.resources.getIdentifier("kool_logo_original", "drawable", context.packageName)
        // decodeResource can return null, so the safe call keeps a failed decode from throwing.
        if (id != 0) BitmapFactory.decodeResource(context.resources, id)?.asImageBitmap() else null
    }
    // alphaA drives the opacity of the glow, both rings, the dots and the logo, so everything
    // fades in together.
    val alphaA = remember { Animatable(0f) }
    // The logo starts at 55% size; a damping ratio of 0.5 makes the spring overshoot past 1 before
    // it settles.
    val scaleA = remember { Animatable(0.55f) }
    val tr = rememberInfiniteTransition(label = "splash")
    // spin goes linearly from 0 to 360 degrees every 3200 ms; with Restart, 360 and 0 are the same
    // angle, so the inner ring loops without a visible jump.
    val spin by tr.animateFloat(
        0f, 360f,
        infiniteRepeatable(animation = tween(3200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "spin"
    )
    // pulse swings from 0.88 to 1.12 in 1200 ms and back again in another 1200 ms, a 2400 ms cycle
    // in all.
    val pulse by tr.animateFloat(
        0.88f, 1.12f,
        infiniteRepeatable(animation = tween(1200, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "pulse"
    )

    // The three effects keyed on Unit start once, side by side, when the composable first appears;
    // the fade ends at 650 ms, and the spring settles in its own time.
    LaunchedEffect(Unit) { alphaA.animateTo(1f, tween(650, easing = FastOutSlowInEasing)) }
    LaunchedEffect(Unit) { scaleA.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 200f)) }
    // onFinished fires 2300 ms after entry whatever state the animations are in.
    LaunchedEffect(Unit) { delay(2300); onFinished() }

    Box(
        modifier = Modifier.fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF040812), Color(0xFF0A1A33), Color(0xFF040812))
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // ── Backdrop drawn behind the logo ────────────────
        Canvas(modifier = Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Sizes come from the shorter side so the circles fit in both orientations; for a
            // 1080×2400 canvas the glow radius moves between about 589 and 750, the ring radius is
            // 432 and the outer ring is about 510.
            val minSide = size.minDimension

            // Soft radial glow that "breathes" with the pulse.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        Color(0x6600C8FF), Color(0x2200A0FF), Color.Transparent
                    ),
                    center = Offset(cx, cy),
                    radius = minSide * 0.62f * pulse
                ),
                radius = minSide * 0.62f * pulse,
                center = Offset(cx, cy),
                alpha = alphaA.value
            )

            // Dashed ring rotating with the spin.
            val ringR = minSide * 0.40f
            // The dots are placed at angles 0 and PI, at (cx+ringR, cy) and (cx−ringR, cy), before
            // the rotation, so the transform carries them around the ring together.
            withTransform({ rotate(spin, Offset(cx, cy)) }) {
                drawCircle(
                    color = Color(0x8800E0FF),
                    radius = ringR,
                    center = Offset(cx, cy),
                    alpha = alphaA.value,
                    style = Stroke(
                        width = 3f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 24f))
                    )
                )
                // Two dots riding the ring on opposite sides.
                for ((angle, color) in listOf(0.0 to Color(0xFF1E88FF), PI to Color(0xFF33F0FF))) {
                    // cos and sin work in Double, so each offset is converted to Float before it
                    // is added.
                    val px = cx + (ringR * cos(angle)).toFloat()
                    val py = cy + (ringR * sin(angle)).toFloat()
                    drawCircle(color = color, radius = 9f, center = Offset(px, py), alpha = alphaA.value)
                }
            }

            // Slower, wider counter-rotating ring.
            withTransform({ rotate(-spin * 0.6f, Offset(cx, cy)) }) {
                // Rotating by −0.6 × spin turns this ring the opposite way at 60% of the speed,
                // 216 degrees per spin cycle.
                drawCircle(
                    color = Color(0x4400A0FF),
                    radius = ringR * 1.18f,
                    center = Offset(cx, cy),
                    alpha = alphaA.value,
                    style = Stroke(
                        width = 2f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 18f))
                    )
                )
            }
        }

        // The logo, scaled and faded in by the two animatables.
        if (logo != null) {
            // fillMaxWidth(0.82) with aspectRatio(1) gives a square box; scale works at draw time,
            // so the layout size does not change during the spring.
            Image(
                bitmap = logo,
                contentDescription = "ZENTO_STUDIO",
                modifier = Modifier.fillMaxWidth(0.82f).aspectRatio(1f)
                    .scale(scaleA.value).alpha(alphaA.value),
                contentScale = ContentScale.Fit
            )
        }

    }
}

/**
 * Entry point an app builds around. It renders the app through
 * [KoolAppGateInner], fades the one-time [KoolSplash] out over it, and enables
 * [KoolUpdateHost] once the splash is gone.
 *
 * `content` receives (session, showInterstitial, openOwnerPanel, logout).
 */
@Composable
fun KoolAppGate(
    appId: String,
    appName: String,
    priceLabel: String,
    startIoAppId: String,
    startIoKey: String?,
    colorA: Color = Color(0xFFE53935),
    colorB: Color = Color(0xFFFF8A80),
    colorC: Color = Color(0xFF0D0D10),
    colorD: Color = Color(0xFF16161C),
    content: @Composable (KoolSession, showInterstitial: () -> Unit, openOwnerPanel: () -> Unit, logout: () -> Unit) -> Unit
) {
    // The splash shows until KoolSplashState records it as shown; the app is rendered beneath it.
    var showSplash by remember { androidx.compose.runtime.mutableStateOf(!KoolSplashState.shown) }
    // Box stacks later children on top, so the splash covers the app, which is already composed
    // underneath.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        KoolAppGateInner(
            appId, appName, priceLabel, startIoAppId, startIoKey,
            colorA, colorB, colorC, colorD, content
        )
        // Once showSplash turns false, the splash fades out over 450 ms before it leaves the
        // composition.
        AnimatedVisibility(visible = showSplash, exit = fadeOut(tween(450))) {
            // Setting the shared flag means a later KoolAppGate composition starts with showSplash
            // false and skips the splash.
            KoolSplash(onFinished = { showSplash = false; KoolSplashState.shown = true })
        }
        // The second argument is true only after the splash has finished.
        KoolUpdateHost(appId, !showSplash)
    }
}
