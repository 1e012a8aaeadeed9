package com.norrorix.app.core.network

/** Datos para el formulario de edición: la ficha del artículo más su receta. */
data class CargaArticulo(
    val articulo: ArticuloEditable,
    val receta: List<IngredienteVista>,
)
