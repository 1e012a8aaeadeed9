/*
 * Groups optional display values for one entrega; every field has a default, so callers set only
 * what applies, with the chip colour falling back to fiushNaranja.
 */
package com.norrorix.app.ui.components

import androidx.compose.ui.graphics.Color
import com.norrorix.app.ui.theme.fiushNaranja

data class VistaEntrega(
    val chip: String? = null,
    val colorChip: Color = fiushNaranja,
    val accion: com.norrorix.app.ui.components.AccionEntrega? = null,
    val textoAccion: String? = null,
    val aviso: String? = null,
    val corre: Boolean = false
)
