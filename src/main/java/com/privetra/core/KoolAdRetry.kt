package com.privetra.core

import kotlin.math.min

object KoolAdRetry {
    // Exponential backoff starting at 20 s, capped at 5 minutes
    fun delay(fails: Int): Long =
        min(300_000L, 20_000L shl min(fails, 4))
}
