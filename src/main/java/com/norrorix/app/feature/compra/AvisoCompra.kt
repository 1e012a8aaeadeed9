/*
 * Notice for the purchase screen: a text resource with its arguments, or a ready-made message.
 */
package com.norrorix.app.feature.compra

data class AvisoCompra(
    val texto: Int = 0,
    val args: List<Any> = emptyList(),
    val mensaje: String? = null,
)
