/*
 * Composable content that draws the given avatar bitmap through KoolAvatar at a fixed 30 dp size.
 */
package com.privetra.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

internal class KoolTopBarAvatar(private val avatar: ImageBitmap) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        KoolAvatar(avatar, 30.dp)
    }
}
