/*
 * Shows the mode-toggle text: the prompt to log in while registering, and otherwise the prompt to
 * sign up.
 */
package com.privetra.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RegisterToggleLabel(isRegister: MutableState<Boolean>) {
    Text(
        if (isRegister.value) "¿Ya tienes cuenta? Inicia sesión"
        else "¿Nuevo aquí? Regístrate gratis"
    )
}
