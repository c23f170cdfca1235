/*
 * Wraps one user action with a list index as a no-argument function: each captured value, index
 * included, is passed by name to runOwnerPanelIndexedUserAction, and its result is returned.
 */
package com.privetra.core

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class OwnerPanelIndexedUserAction(
    val index: Int,
    val user: KoolAdminUser,
    val scope: CoroutineScope,
    val msg: MutableState<String>,
    val users: MutableState<List<KoolAdminUser>>,
    val repo: KoolAuthRepo,
    val token: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return runOwnerPanelIndexedUserAction(
            index = index,
            user = user,
            scope = scope,
            msg = msg,
            users = users,
            repo = repo,
            token = token
        )
    }
}
