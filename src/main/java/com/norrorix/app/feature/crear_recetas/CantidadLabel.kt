/*
 * Composable label that shows the quantity string resource in 12 sp text and appends the row's
 * unit in parentheses when the unit is present.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.norrorix.app.R

internal class CantidadLabel(
    private val fila: FilaReceta,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For unidad "kg" the text is the resource text plus " (kg)". A blank or whitespace-only
        // unit adds nothing.
        Text(
            stringResource(
                R.string.rb_cantidad,
            ) + if (fila.unidad.isNotBlank()) {
                " (${fila.unidad})"
            } else {
                ""
            },
            fontSize = 12.sp,
        )
    }
}
