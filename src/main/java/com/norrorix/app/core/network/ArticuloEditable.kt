/*
 * Holds one editable article record as a plain immutable value with no logic of its own; a change
 * means building a new instance, for example with the generated copy function.
 */
package com.norrorix.app.core.network

/**
 * All 27 constructor properties are required, none has a default and none is nullable. The four es
 * flags are independent, so nothing here stops several being true at once. Equality compares every
 * property.
 */
data class ArticuloEditable(
    val id: Int,
    val nombre: String,
    val categoria: String,
    val esProducto: Boolean,
    val esBase: Boolean,
    val esElaborado: Boolean,
    val esInsumo: Boolean,
    val unidad: String,
    val costo: Double,
    val precioVenta: Double,
    val referencia: String,
    val cantidadPorUnidad: Double,
    val mermaPct: Double,
    val existencia: Double,
    val existenciaMinima: Double,
    val lugar: String,
    val impuestoTipo: String,
    val activo: Boolean,
    val preparado: Boolean,
    val rendimientoPorciones: Double,
    val tiempoPreparacionMin: Double,
    val equipoPreparacion: String,
    val modoPreparacion: String,
    val mostrarEnCarta: Boolean,
    val descripcionCarta: String,
    val ordenCarta: Double,
    val urlimagen: String
)
