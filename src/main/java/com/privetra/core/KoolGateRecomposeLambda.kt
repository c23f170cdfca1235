/*
 * Holds a gate call's arguments so a later recomposition can pass them unchanged to recomposeGate,
 * together with the composer and flag value it receives.
 */
package com.privetra.core

import androidx.compose.runtime.Composer

class KoolGateRecomposeLambda(
    private val appId: String,
    private val appName: String,
    private val priceLabel: String,
    private val startIoAppId: String,
    private val startIoKey: String,
    private val colorA: Long,
    private val colorB: Long,
    private val colorC: Long,
    private val colorD: Long,
    private val content: Function6<*, *, *, *, *, *, *>,
    private val changed: Int,
    private val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The casts throw ClassCastException if the runtime hands in anything other than a Composer
     * (or null) and an Int (or null).
     */
    override fun invoke(composer: Any?, flags: Any?): Any? {
        return recomposeGate(
            appId, appName, priceLabel, startIoAppId, startIoKey,
            colorA, colorB, colorC, colorD,
            content, changed, defaults,
            composer as Composer?, flags as Int?
        )
    }
}
