/*
 * Immutable value that pairs a user's email and status with trial-end and creation timestamps.
 */
package com.privetra.core

data class KoolAdminUser(
    val email: String,
    val status: String,
    val trialEndsAt: Long,
    val createdAt: Long
)
