package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.norrorix.app.R

/** Items del menú de motivos (el primero es "Todos"). */
@Composable
fun ColumnScope.FiltrosMenuMotivos(
    viewModel: MovimientosArticulosViewModel,
    motivoAbierto: MutableState<Boolean>
) {
    val opciones = listOf("" to R.string.mov_art_motivo_todos) +
        MOTIVOS
    opciones.forEach { (clave, texto) ->
        DropdownMenuItem(
            text = { FiltrosMotivoTexto(texto, clave, viewModel) },
            onClick = FiltrosSeleccionarMotivo(viewModel, clave, motivoAbierto)
        )
    }
}
