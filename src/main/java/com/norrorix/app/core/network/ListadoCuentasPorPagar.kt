package com.norrorix.app.core.network

/**
 * Cuentas por pagar con sus totales.
 */
data class ListadoCuentasPorPagar(
    val cuentas: List<CuentaPorPagar>,
    val total: Double,
    val pagado: Double,
    val saldo: Double,
)
