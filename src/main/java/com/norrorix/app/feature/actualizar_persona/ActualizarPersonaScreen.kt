package com.norrorix.app.feature.actualizar_persona

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

// ─────────────── Selector de tipo de documento (dropdown) ───────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorDocumento(
    codigo: String,
    titulo: String,
    onElegir: (String) -> Unit
) {
    // The open state lives only in `remember`, so the menu starts closed and closes again if the
    // screen is recreated.
    var abierto by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = abierto,
        onExpandedChange = { abierto = !abierto }
    ) {
        // The field is read-only and ignores typing, so the text changes only when the caller
        // updates `titulo` after `onElegir`. The title is shown as given and not derived from
        // `codigo`, so the caller must keep the two in step.
        OutlinedTextField(
            value = titulo,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text("Tipo de documento", style = MaterialTheme.typography.bodyMedium) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth()
        )
        // Dismiss sets the state to false rather than toggling it, so a tap outside the menu can
        // never reopen it.
        ExposedDropdownMenu(
            expanded = abierto,
            onDismissRequest = { abierto = false }
        ) {
            // Cada tipo es un par (código, recurso de texto con la descripción)
            TIPOS_DOCUMENTO.forEach { (cod, desc) ->
                val seleccionado = cod == codigo
                // The selected row is matched by code equality, so if `codigo` matches no entry,
                // no row is highlighted.
                DropdownMenuItem(
                    text = {
                        Text(
                            stringResource(desc),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (seleccionado) FontWeight.SemiBold else FontWeight.Normal
                        )
                    },
                    onClick = {
                        onElegir(cod)
                        abierto = false
                    },
                    modifier = if (seleccionado) {
                        // A 10% tint of the primary color marks the selected row, alongside the
                        // bold text and the check.
                        Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                    } else Modifier,
                    leadingIcon = {
                        Text(
                            cod,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            color = if (seleccionado) MaterialTheme.colorScheme.primary else Color.Gray
                        )
                    },
                    trailingIcon = {
                        if (seleccionado) {
                            // The check is a visual marker only, so it has no content description.
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                )
            }
        }
    }
}
