package com.norrorix.app.feature.compra

/** Borra la fecha de vencimiento de la fila dejando la cadena vacía. */
internal val limpiarFechaFila: (FilaCompra) -> FilaCompra = { fila ->
    fila.copy(vence = "")
}
