/*
 * Draws the label of one reason menu item from its string resource. The label is highlighted when
 * the item's key equals viewModel.motivo: the selected item is bold in the primary color, and the
 * others are normal weight in onSurface.
 */
package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Texto de un item del menú de motivos (resaltado si es el motivo seleccionado). */
@Composable
fun FiltrosMotivoTexto(texto: Int, clave: String, viewModel: MovimientosArticulosViewModel) {
    val s = stringResource(texto)
    val seleccionado = clave == viewModel.motivo
    Text(
        text = s,
        color = if (seleccionado) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        fontSize = 13.sp,
        fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal
    )
}
