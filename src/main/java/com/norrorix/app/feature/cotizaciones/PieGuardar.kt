package com.norrorix.app.feature.cotizaciones

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.norrorix.app.R

/**
 * Botón del pie del editor que guarda la cotización.
 */
@Composable
internal fun PieGuardarBoton(viewModel: EditorCotizacionViewModel) {
    Button(onClick = viewModel::guardar) {
        PieGuardarTexto(viewModel)
    }
}

/**
 * Texto del botón "Guardar"/"Guardar cambios" del pie del editor.
 */
@Composable
private fun RowScope.PieGuardarTexto(viewModel: EditorCotizacionViewModel) {
    // A non-null `editandoId` means an existing quotation is being edited. Null means a new one.
    // Only this label changes; the click always calls `guardar`.
    Text(
        text = if (viewModel.editandoId != null) {
            stringResource(R.string.cot_guardar_cambios)
        } else {
            stringResource(R.string.cot_guardar)
        },
        maxLines = 1,
        fontWeight = FontWeight.Bold,
    )
}
