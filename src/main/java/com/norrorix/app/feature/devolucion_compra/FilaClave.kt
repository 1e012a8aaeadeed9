package com.norrorix.app.feature.devolucion_compra

/** Clave del ítem de fila: su rowId. */
internal object FilaClave : (Int, FilaDevolucion) -> Any {
    /**
     * Keyed by rowId, not index; Compose rejects duplicate keys, so rowIds must be unique.
     */
    override fun invoke(index: Int, fila: FilaDevolucion) = fila.rowId
}
