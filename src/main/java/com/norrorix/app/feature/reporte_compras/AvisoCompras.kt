/*
 * Immutable notice value: an integer text code with its arguments, and an optional literal
 * message.
 */
package com.norrorix.app.feature.reporte_compras

data class AvisoCompras(val texto: Int = 0, val args: List<Any> = emptyList(), val mensaje: String? = null)
