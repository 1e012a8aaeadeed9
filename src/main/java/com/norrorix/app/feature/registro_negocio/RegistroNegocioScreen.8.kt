package com.norrorix.app.feature.registro_negocio

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Campo(
    @StringRes etiqueta: Int,
    valor: String,
    onCambio: (String) -> Unit,
    error: String?,
    tipoTeclado: KeyboardType = KeyboardType.Text,
    @StringRes ayuda: Int? = null
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = {
            Text(text = stringResource(etiqueta), fontSize = 12.sp)
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = tipoTeclado),
        singleLine = true
    )
    // Texto de ayuda por debajo del campo (siempre visible, no solo al enfocar).
    if (ayuda != null) {
        Text(
            text = stringResource(ayuda),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp
        )
    }
    // The error line goes below the help text when both are present.
    MensajeDeError(error)
}

// ------------------------------------------------------------------------------------
// Selector desplegable.
// ------------------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Selector(
    @StringRes etiqueta: Int,
    opciones: List<Pair<String, String>>, // codigo -> texto mostrado
    seleccionado: String,
    onSeleccionar: (String) -> Unit,
    error: String?
) {
    // Kept across recompositions; it restarts closed when the selector leaves the composition.
    var abierto by remember { mutableStateOf(false) }
    // If no option has the code in seleccionado (an empty code, for instance), the field shows an
    // empty string. With duplicate codes, the first pair's text wins.
    val nombre = opciones.firstOrNull { it.first == seleccionado }?.second ?: ""

    ExposedDropdownMenuBox(
        expanded = abierto,
        onExpandedChange = { abierto = it },
        modifier = Modifier.padding(top = 8.dp)
    ) {
        // Read-only with an ignored onValueChange, so the value changes only through
        // onSeleccionar. menuAnchor places the menu against this field.
        OutlinedTextField(
            value = nombre,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = {
                Text(text = stringResource(etiqueta), fontSize = 12.sp)
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto)
            },
            isError = error != null,
            singleLine = true
        )
        ExposedDropdownMenu(
            expanded = abierto,
            onDismissRequest = { abierto = false }
        ) {
            // The callback receives the code, not the displayed text, and the menu closes after it
            // returns.
            opciones.forEach { (codigo, texto) ->
                DropdownMenuItem(
                    text = { Text(texto) },
                    onClick = {
                        onSeleccionar(codigo)
                        abierto = false
                    }
                )
            }
        }
    }
    MensajeDeError(error)
}

@Composable
private fun MensajeDeError(error: String?) {
    // A null error draws nothing. The callers' isError uses the same null check, so the red
    // outline and the message always appear together.
    if (error == null) return
    Text(
        text = error,
        color = ROJO_ERROR,
        fontSize = 11.sp
    )
}

private val ROJO_ERROR = Color(0xFFDC2626)
