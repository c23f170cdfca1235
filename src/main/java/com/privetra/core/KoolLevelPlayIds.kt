/*
 * Groups the app key with the banner and interstitial ids.
 */
package com.privetra.core

data class KoolLevelPlayIds(
    val appKey: String,
    val banner: String,
    val interstitial: String,
)
