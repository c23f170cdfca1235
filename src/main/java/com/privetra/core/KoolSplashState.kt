package com.privetra.core

// Tracks whether the splash has already been shown in this process.
object KoolSplashState {
    /**
     * Holds its value until the process ends; nothing here resets it.
     */
    var shown = false
}
