package com.privetra.core

import androidx.compose.runtime.Composer

class KoolGateRecomposeLambda(
    private val text1: String,
    private val text2: String,
    private val text3: String,
    private val text4: String,
    private val text5: String,
    private val color1: Long,
    private val color2: Long,
    private val color3: Long,
    private val color4: Long,
    private val content: Function6<*, *, *, *, *, *, *>,
    private val changed: Int,
    private val defaults: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, flags: Any?): Any? {
        // Re-enters the gate composable with the captured arguments. The composer and flags arrive
        // untyped and are cast, so a value of the wrong type throws ClassCastException.
        return recomposeGate(
            text1, text2, text3, text4, text5,
            color1, color2, color3, color4,
            content, changed, defaults,
            composer as Composer?, flags as Int?
        )
    }
}
