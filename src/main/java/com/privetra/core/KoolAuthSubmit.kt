package com.privetra.core

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun submitKoolAuth(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    isRegister: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    repo: KoolAuthRepo,
    onSuccess: (KoolSession) -> Unit
) {
    loading.value = true
    error.value = null

    try {
        val session = if (isRegister.value) {
            repo.register(email.value, password.value)
        } else {
            repo.login(email.value, password.value)
        }
        onSuccess(session)
    } catch (exception: Exception) {
        // A cancelled caller is no auth error: the cancellation goes on up.
        if (exception is CancellationException) throw exception
        // An exception thrown by onSuccess is caught here too and shown as the error.
        error.value = exception.message ?: "Error"
    }

    // Runs after success or any other Exception, so loading resets either way.
    loading.value = false
}
