package com.norrorix.app.core.avisos

// Un pedido de carta en la campanita. cuando = epoch-millis: orden + edad del reloj.
data class PedidoAvisado(
    val id: Int,
    val numero: Int,
    val cliente: String,
    val total: Double,
    val porVerificar: Boolean,
    val articulos: List<ArticuloAvisado>,
    val cuando: Long,
    val estado: EstadoPedido,
    val ventaId: Int? = null,
)
