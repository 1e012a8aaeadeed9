package com.norrorix.app.core.network

/**
 * Ficha completa de un artículo del catálogo: datos de stock +
 * datos técnicos + receta + datos de carta.
 */
data class FichaArticulo(
    val base: ArticuloInventario,
    val cantidadPorUnidad: Double,
    val mermaPct: Double,
    val impuestoTipo: String,
    val preparado: Boolean,
    val rendimientoPorciones: Double,
    val tiempoPreparacionMin: Double,
    val equipoPreparacion: String?,
    val modoPreparacion: String?,
    val mostrarEnCarta: Boolean,
    val descripcionCarta: String?,
    val ordenCarta: Double,
    val urlimagen: String?,
    val receta: List<IngredienteReceta>,
) {
    /** ¿Trae dato relevante de ficha técnica? */
    val hayFichaTecnica: Boolean
        get() = rendimientoPorciones > 1.0 || tiempoPreparacionMin > 0.0 ||
            !equipoPreparacion.isNullOrBlank() || !modoPreparacion.isNullOrBlank() ||
            receta.isNotEmpty()

    /** ¿Trae dato relevante de carta? */
    val hayCarta: Boolean get() = mostrarEnCarta || !descripcionCarta.isNullOrBlank()
}
