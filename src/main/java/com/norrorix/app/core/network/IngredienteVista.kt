/*
 * Holds one ingredient's name, unit and quantity as a plain value.
 */
package com.norrorix.app.core.network

data class IngredienteVista(
    val nombre: String,
    val unidad: String,
    val cantidad: Double,
)
