/*
 * Holds a user's session flags and derives ad removal, access at a given time and trial days left
 * from them.
 */
package com.privetra.core

data class KoolSession(
    val token: String = "",
    val email: String = "",
    val isLoggedIn: Boolean = false,
    val hasAccess: Boolean = false,
    val isOwner: Boolean = false,
    val subscriptionStatus: String = "NONE",
    val trialEndsAt: Long = 0L,
    val discordUrl: String = "https://invite.example/community",
) {
    /**
     * Unlike canUse, this ignores hasAccess and the trial, and any status ending in a lowercase
     * "d" also counts.
     */
    val isAdFree: Boolean get() = isOwner || subscriptionStatus == "VIP" || subscriptionStatus == "ACTIVE" || subscriptionStatus.endsWith("d")
    /**
     * hasAccess gates everything, and a trial counts only while trialEndsAt is after now: with
     * trialEndsAt 1000, now 999 passes and now 1000 fails.
     */
    fun canUse(now: Long): Boolean = hasAccess && (isOwner || subscriptionStatus == "VIP" || subscriptionStatus == "ACTIVE" || trialEndsAt > now)
    // Whole days left in the trial, rounded up; 0 once it has ended.
    fun remainingTrialDays(): Int { val ms = trialEndsAt - System.currentTimeMillis(); return if (ms <= 0) 0 else ((ms + 86_399_999L) / 86_400_000L).toInt() }
}
