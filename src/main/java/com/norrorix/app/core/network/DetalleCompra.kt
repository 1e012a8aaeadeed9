package com.norrorix.app.core.network

/** Detalle completo de una compra. */
data class DetalleCompra(
    val compra: Compra,
    val items: List<ItemCompraReporte>,
    val pagos: List<PagoCuenta>,
    val devoluciones: List<DevolucionAplicada>,
)
