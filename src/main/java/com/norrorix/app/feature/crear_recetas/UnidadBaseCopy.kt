package com.norrorix.app.feature.crear_recetas

/**
 * Returns a copy with unidad set to "base"; all other fields stay unchanged.
 */
private val UnidadBaseCopy =
    { f: FilaReceta -> f.copy(unidad = "base") }
