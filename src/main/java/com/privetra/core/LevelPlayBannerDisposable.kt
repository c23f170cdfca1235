/*
 * When the Compose effect disposes, clears every queued message on the retry handler and then
 * destroys the banner view.
 */
package com.privetra.core

import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult

import com.unity3d.mediation.banner.LevelPlayBannerAdView

class LevelPlayBannerDisposable(
    private val retryHandler: Handler,
    private val banner: LevelPlayBannerAdView
) : DisposableEffectResult {
    override fun dispose() {
        retryHandler.removeCallbacksAndMessages(null)
        banner.destroy()
    }
}
