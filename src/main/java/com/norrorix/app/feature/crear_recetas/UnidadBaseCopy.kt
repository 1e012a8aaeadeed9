package com.norrorix.app.feature.crear_recetas

/**
 * Returns a copy with tipo set to "base" (the way back from "seleccionable"); all other fields stay unchanged.
 */
internal val UnidadBaseCopy =
    { f: FilaReceta -> f.copy(tipo = "base") }
