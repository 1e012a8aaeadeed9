package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.runtime.MutableState

/** Acción "cerrar el menú de motivos". */
fun FiltrosCerrarMotivo(motivoAbierto: MutableState<Boolean>): () -> Unit =
    { motivoAbierto.value = false }
