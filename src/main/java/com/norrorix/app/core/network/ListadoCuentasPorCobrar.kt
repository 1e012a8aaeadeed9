/*
 * Holds receivable accounts with total, paid and balance sums, which are stored rather than
 * derived from cuentas.
 */
package com.norrorix.app.core.network

data class ListadoCuentasPorCobrar(
    val cuentas: List<CuentaPorCobrar>,
    val total: Double,
    val pagado: Double,
    val saldo: Double
)
