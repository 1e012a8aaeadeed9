package com.norrorix.app.feature.compra

/** Devuelve la copia de la fila con la fecha de vencimiento [fecha]. */
internal fun cambiarFechaFila(fecha: String): (FilaCompra) -> FilaCompra = { fila ->
    fila.copy(vence = fecha)
}
