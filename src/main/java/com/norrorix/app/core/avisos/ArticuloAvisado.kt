/*
 * Immutable value holding one order line item: its name and its quantity.
 */
package com.norrorix.app.core.avisos

data class ArticuloAvisado(
    val nombre: String,
    val cantidad: Int,
)
