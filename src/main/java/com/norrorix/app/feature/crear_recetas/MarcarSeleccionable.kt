package com.norrorix.app.feature.crear_recetas

/** Marca la fila como de tipo "seleccionable". */
internal object MarcarSeleccionable : (FilaReceta) -> FilaReceta {
    /**
     * Only tipo changes, so applying it again gives an equal row.
     */
    override fun invoke(fila: FilaReceta): FilaReceta = fila.copy(tipo = "seleccionable")
}
