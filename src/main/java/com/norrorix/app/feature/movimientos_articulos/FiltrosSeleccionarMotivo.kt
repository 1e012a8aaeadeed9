package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.runtime.MutableState

/** Acción "seleccionar un motivo y cerrar el menú". */
fun FiltrosSeleccionarMotivo(
    viewModel: MovimientosArticulosViewModel,
    clave: String,
    motivoAbierto: MutableState<Boolean>
): () -> Unit = { viewModel.motivo = clave; motivoAbierto.value = false }
