package com.privetra.core

// Records whether the update check has already run in this process.
object KoolUpdateState {
    /**
     * Set once per process; a restart is the only reset shown.
     */
    var checked = false
}
