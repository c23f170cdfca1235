/*
 * Shows the bold login button label, chosen from the loading and register flags.
 */
package com.privetra.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.LoginButtonLabel(loading: MutableState<Boolean>, isRegister: MutableState<Boolean>) {
    Text(
        when {
            // Loading is checked first, so it overrides both the register and the login text.
            loading.value -> "Conectando..."
            isRegister.value -> "Empezar 7 días gratis"
            else -> "Iniciar sesión"
        },
        fontWeight = FontWeight.Bold
    )
}
