package com.privetra.core

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope

// Scrollable body of the owner panel dialog: actions on a typed e-mail plus the list of the app's users.
internal class KoolOwnerPanelContent(
    private val targetEmail: MutableState<String>,
    private val scope: CoroutineScope,
    private val repo: KoolAuthRepo,
    private val token: String,
    private val msg: MutableState<String>,
    private val users: MutableState<List<KoolAdminUser>>,
    private val customDays: MutableState<String>,
    private val ownerEmail: String,
    private val fmt: SimpleDateFormat
) {

    @Composable
    operator fun invoke() {
        // ===== Acciones sobre el correo escrito =====
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        OutlinedTextField(
            value = targetEmail.value,
            onValueChange = { targetEmail.value = it },
            label = { Text("correo del usuario (o escribe el correo y pulsa VIP / +días)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // VIP passes 0 days; only the DAYS actions carry a day count.
            Button(
                onClick = { grant(scope, msg, users, repo, token, targetEmail.value, "VIP", 0, "VIP de por vida") },
                modifier = Modifier.weight(1f)
            ) { Text("VIP", maxLines = 1) }
            OutlinedButton(
                onClick = { grant(scope, msg, users, repo, token, targetEmail.value, "DAYS", 30, "+30 días") },
                modifier = Modifier.weight(1f)
            ) { Text("+30 días", maxLines = 1) }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = customDays.value,
                onValueChange = { customDays.value = it.filter { c -> c.isDigit() }.take(4) },
                label = { Text("días") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.width(90.dp)
            )
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = {
                    val d = customDays.value.toIntOrNull() ?: 0
                    if (d > 0) grant(scope, msg, users, repo, token, targetEmail.value, "DAYS", d, "+$d días")
                    else msg.value = "Pon un número de días mayor que 0"
                },
                modifier = Modifier.weight(1f)
            ) { Text("Aplicar días", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        // The message area takes no space until a message is set.
        if (msg.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(msg.value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        }

        // ===== Lista de usuarios de esta app =====
        Spacer(Modifier.height(12.dp))
        Text("Usuarios de esta app (${users.value.size}) — toca uno para elegirlo", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // A plain loop inside the scrolling Column composes every user row at once.
        for (u in users.value) {
            val isOwnerRow = u.email.equals(ownerEmail, ignoreCase = true)
            // The bottom padding comes before background, so it stays as a gap between cards. The
            // inner 10dp comes after clickable, so the whole card is tappable.
            Column(
                Modifier
                    .fillMaxWidth().padding(bottom = 8.dp)
                    .background(Color(0xFF22222B), RoundedCornerShape(12.dp))
                    .clickable { targetEmail.value = u.email }                 // toca para copiar el correo al campo
                    .padding(10.dp)
            ) {
                Text(u.email, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A createdAt of 0 or less shows "-". trialEndsAt is formatted without that check,
                // so 0 shows the epoch date.
                val alta = if (u.createdAt > 0) fmt.format(Date(u.createdAt)) else "-"
                Text(
                    "${if (isOwnerRow) "OWNER" else u.status} • Fin: ${fmt.format(Date(u.trialEndsAt))} • Alta: $alta",
                    style = MaterialTheme.typography.labelSmall, color = Color(0xFFA2A3B0)
                )
                // Rows matching ownerEmail (ignoring case) and rows whose status is already OWNER
                // get no action buttons, so they cannot be revoked or deleted from this list.
                if (!isOwnerRow && u.status != "OWNER") {
                    // Falls back to 7 only when the field is empty. A typed 0 gives 0, and the
                    // per-row days button then does nothing and shows no message.
                    val nDias = customDays.value.toIntOrNull() ?: 7
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        SmallBtn("VIP") { grant(scope, msg, users, repo, token, u.email, "VIP", 0, "VIP de por vida") }
                        SmallBtn("+${nDias}d") { if (nDias > 0) grant(scope, msg, users, repo, token, u.email, "DAYS", nDias, "+$nDias días") }
                        SmallBtn("Quitar") { grant(scope, msg, users, repo, token, u.email, "REVOKE", 0, "Acceso quitado") }
                        SmallBtn("Borrar") { grant(scope, msg, users, repo, token, u.email, "DELETE", 0, "Cuenta borrada") }
                    }
                }
            }
        }
        }
    }
}
