/*
 * Keeps a LevelPlay interstitial loaded by reacting to its lifecycle callbacks. A successful load
 * resets the failure counter passed in by the creator and publishes a status. A failed load
 * increments that counter and posts a reload on retryHandler after KoolAdRetry.delay. A closed ad
 * or a failed display reloads at once without changing the counter.
 */
package com.privetra.core

import android.os.Handler
import android.util.Log
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import kotlin.jvm.internal.Ref

class KoolInterstitialRetryListener internal constructor(
    private val loadFails: Ref.IntRef,
    private val retryHandler: Handler,
    private val interstitialAd: LevelPlayInterstitialAd
) : LevelPlayInterstitialAdListener {
    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // Resetting the counter means the next failure streak starts again at a count of 1.
        loadFails.element = 0
        KoolAdStatus.interstitial = "Listo (LevelPlay)"
        Log.i("KoolAds","interstitial LISTO")
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        KoolAdStatus.interstitial = "Fallo: " + error + " (reintento automático)"
        Log.w("KoolAds","interstitial FALLO: " + error)
        // The count is incremented before the delay is computed, so the first failure asks for
        // delay(1).
        loadFails.element++
        // Retry with a delay that grows with the number of consecutive failures
        retryHandler.postDelayed({ interstitialAd.loadAd() }, KoolAdRetry.delay(loadFails.element))
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdDisplayFailed(
        error: LevelPlayAdError,
        adInfo: LevelPlayAdInfo
    ) {
        // Reloads right away, with no delay and no counter change.
        interstitialAd.loadAd()
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        // The shown ad has been used up, so a new one is requested at once.
        interstitialAd.loadAd()
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
    }
}
