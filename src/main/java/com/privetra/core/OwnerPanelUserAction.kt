/*
 * Holds a user, a coroutine scope, the message and user-list states, a repo and a token, and on a
 * no-argument call passes them all to runOwnerPanelUserAction, returning its result.
 */
package com.privetra.core

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class OwnerPanelUserAction(
    val user: KoolAdminUser,
    val scope: CoroutineScope,
    val msg: MutableState<String>,
    val users: MutableState<List<KoolAdminUser>>,
    val repo: KoolAuthRepo,
    val token: String
) : Function0<Any?> {
    override fun invoke(): Any? {
        return runOwnerPanelUserAction(
            user = user,
            scope = scope,
            msg = msg,
            users = users,
            repo = repo,
            token = token
        )
    }
}
