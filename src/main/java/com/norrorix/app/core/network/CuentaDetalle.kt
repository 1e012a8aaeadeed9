package com.norrorix.app.core.network

/**
 * Detalle de una cuenta: referencia, cliente opcional, artículos y total.
 */
data class CuentaDetalle(
    val id: Int,
    val referencia: String,
    val clienteNombre: String?,
    val articulos: List<ItemPedido>,
    val total: Double,
)
