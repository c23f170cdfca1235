package com.privetra.core

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Callback holding everything runOwnerPanelUserAction needs; invoking it only forwards the
 * captured values.
 */
private class OwnerPanelUserAction(
    val user: KoolAdminUser,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val otherState: MutableState<*>,
    val repo: KoolAuthRepo,
    val text: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return runOwnerPanelUserAction(
            user = user,
            scope = scope,
            state = state,
            otherState = otherState,
            repo = repo,
            text = text
        )
    }
}
