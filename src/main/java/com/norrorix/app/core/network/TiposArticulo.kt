package com.norrorix.app.core.network

/**
 * Etiquetas de participación de un artículo; pueden estar activas varias a la vez.
 */
data class TiposArticulo(
    val producto: Boolean,
    val base: Boolean,
    val elaborado: Boolean,
    val insumo: Boolean,
) {
    /**
     * Exact, case-sensitive match; unknown tags yield false.
     */
    fun tiene(tipo: String) = when (tipo) {
        "producto" -> producto; "base" -> base; "elaborado" -> elaborado; "insumo" -> insumo; else -> false
    }
    /**
     * Always in declaration order; empty when no flag is set.
     */
    val activos: List<String> get() = listOfNotNull(
        if (producto) "producto" else null, if (base) "base" else null,
        if (elaborado) "elaborado" else null, if (insumo) "insumo" else null)
}
