/*
 * Holds ad status values as Compose snapshot state, so composables that read them recompose when
 * KoolApplication's init listener writes to them.
 */
package com.privetra.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object KoolAdStatus {
    var appId by mutableStateOf("-")
    var init by mutableStateOf("Iniciando...")
    var banner by mutableStateOf("Sin cargar")
    var interstitial by mutableStateOf("Sin cargar")
    var interstitialShown by mutableIntStateOf(0)
    var ready by mutableStateOf(false)
}
