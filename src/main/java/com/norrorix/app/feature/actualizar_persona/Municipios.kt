/*
 * Shows a municipality text field that suggests entries from Municipios.buscar once the trimmed
 * text reaches two characters. The caller owns the text: every keystroke and every picked
 * suggestion goes out through onCambiar, and the field shows only what comes back as valor.
 * Whether the suggestion list appears depends on two local flags, focus and abierto. Typing sets
 * abierto and picking clears it.
 */
package com.norrorix.app.feature.actualizar_persona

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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.R
import com.norrorix.app.core.municipios.Municipios

/**
 * Campo "Municipio" con autocompletado desde el catálogo local: al escribir (≥2 caracteres) se
 * sugieren municipios y, al elegir uno, el valor se reemplaza por su texto.
 */
@Composable
fun CampoMunicipio(etiqueta: String, valor: String, onCambiar: (String) -> Unit) {
    val context = LocalContext.current
    // Updated by onFocusChanged below, so the list disappears as soon as the field loses focus.
    var enfocado by remember { mutableStateOf(false) }
    // Cleared after a pick, so the list stays closed even though the chosen text is long enough,
    // until the user types again.
    var abierto by remember { mutableStateOf(false) }
    // Autocompletado a partir del catálogo local. Se recalcula solo cuando cambia el texto.
    val query = valor.trim()
    // Keyed on the trimmed text, so adding or removing surrounding spaces does not repeat the
    // lookup: "Ca" and "Ca " share one result.
    val sugerencias = remember(query) {
        if (query.length >= 2) Municipios.buscar(context, query) else emptyList()
    }

    // Typing only reports the new text; unless the caller passes it back as valor, the field keeps
    // its old value.
    OutlinedTextField(
        value = valor,
        onValueChange = { onCambiar(it); abierto = true },
        label = { Text(etiqueta, fontSize = 12.sp) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).onFocusChanged { enfocado = it.isFocused },
    )
    // Sugerencias solo mientras el campo está activo (foco) y el usuario está eligiendo (al menos 2 caracteres).
    if (abierto && enfocado && query.length >= 2) {
        // Drawn in the normal layout flow, so it pushes the content below it down rather than
        // floating over it.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(8.dp),
            tonalElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        ) {
            // Lista acotada en altura y con scroll.
            Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                // Shown when the lookup ran but returned no matches; the loop below then adds
                // nothing.
                if (sugerencias.isEmpty())
                    Text(
                        stringResource(R.string.rp_municipio_sin_coincidencia),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(12.dp),
                    )
                // A divider goes before every item except the first.
                sugerencias.forEachIndexed { i, m ->
                    if (i > 0) HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                    // Tapping writes m.texto into the field, which may not be the same text as the
                    // name shown in the row.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onCambiar(m.texto); abierto = false }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(m.nombre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(m.departamento, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
