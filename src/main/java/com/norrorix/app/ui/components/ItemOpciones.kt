package com.norrorix.app.ui.components

/**
 * clave defaults to null, so items may omit it.
 */
internal data class ItemOpciones(
    val etiqueta: String,
    val evento: String?,
    val modulo: String?,
    val clave: String? = null
)
