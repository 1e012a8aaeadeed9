/*
 * Immutable data class of five String fields, with value-based equality and copy.
 */
package com.norrorix.app.core.network

data class EventoCatalogo(
    val clave: String, val etiqueta: String, val grupo: String,
    val dependeDe: String, val modulo: String,
)
