package com.privetra.core

// Describes an available update: its version, release notes and APK download URL.
data class KoolUpdateInfo(
    val version: String,
    val notes: String,
    val apkUrl: String,
)
