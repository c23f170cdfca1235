/*
 * On effect disposal, drops every queued callback and message from the retry handler.
 */
package com.privetra.core

import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult

class AppGateRetryDisposable(private val retryHandler: Handler) : DisposableEffectResult {
    override fun dispose() {
        retryHandler.removeCallbacksAndMessages(null)
    }
}
