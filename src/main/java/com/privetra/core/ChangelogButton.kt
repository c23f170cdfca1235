/*
 * Draws a text button, labelled by changelogButtonLabel, that sets showAbout to false and
 * showChangelog to true, so the two shared flags swap.
 */
package com.privetra.core

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChangelogButton(
    private val changelog: List<Pair<String, String>>,
    private val showAbout: MutableState<Boolean>,
    private val showChangelog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An empty changelog draws no button at all.
        if (changelog.isNotEmpty()) {
            TextButton(
                onClick = {
                    showAbout.value = false
                    showChangelog.value = true
                },
                content = changelogButtonLabel
            )
        }
    }
}
