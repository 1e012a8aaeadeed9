/*
 * Wraps a CuentaPorPagar with its items and payments; devoluciones defaults to an empty list when
 * omitted.
 */
package com.norrorix.app.core.network

data class DetalleCuentaPorPagar(
    val cuenta: CuentaPorPagar,
    val items: List<ItemCompra>,
    val pagos: List<PagoCuenta>,
    val devoluciones: List<DevolucionAplicada> = emptyList()
)
