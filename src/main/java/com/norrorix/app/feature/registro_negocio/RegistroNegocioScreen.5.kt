package com.norrorix.app.feature.registro_negocio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Campo de texto con una lista de sugerencias que aparece debajo mientras tiene el foco.
@Composable
private fun CampoConSugerencias(
    etiqueta: Int,
    valor: String,
    onCambio: (String) -> Unit,
    error: String?,
    sugerencias: List<Pair<String, String?>>,
    onElegir: (String) -> Unit
) {
    var enfocado by remember { mutableStateOf(false) }
    // Controla si el dropdown está abierto (se cierra al elegir)
    var abierto by remember { mutableStateOf(false) }
    // Any non-null error, even an empty one, marks the field as an error.
    val mensajeError = error

    // The label is a string resource id resolved here, not literal text.
    OutlinedTextField(
        value         = valor,
        onValueChange = { onCambio(it); abierto = true },
        modifier      = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .onFocusChanged { estado -> enfocado = estado.isFocused; if (estado.isFocused) abierto = true },
        label         = { Text(stringResource(etiqueta), fontSize = 12.sp) },
        isError       = mensajeError != null,
        singleLine    = true,
    )
    MensajeDeError(mensajeError)

    // The list shows only while all three hold. Choosing an item hides it until the user types
    // again or the field regains focus. An empty list never shows, even when open.
    if (abierto && enfocado && sugerencias.isNotEmpty()) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            shape  = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier
                    // heightIn evita que el popup crezca infinitamente con muchos items
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Dividers go before every item but the first, so 3 items get 2 dividers.
                sugerencias.forEachIndexed { indice, (principal, secundario) ->
                    if (indice > 0) {
                        HorizontalDivider(
                            color     = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f)
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Only the main text is passed back. The secondary text is for
                                // display only.
                                onElegir(principal)
                                // Focus stays on the field after a tap, so this flag alone keeps
                                // the list hidden. Only a user edit in onValueChange reopens it.
                                abierto = false  // cerrar tras elegir
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp)
                    ) {
                        Text(
                            text      = principal,
                            fontSize  = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines  = 1,
                            overflow  = TextOverflow.Ellipsis,
                        )
                        // A null secondary value adds no line, but an empty string still adds an
                        // empty one.
                        if (secundario != null) {
                            Text(
                                text     = secundario,
                                fontSize = 11.sp,
                                color    = MaterialTheme.colorScheme.secondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
