package com.norrorix.app.feature.reporte_cuentas_por_cobrar

import com.norrorix.app.core.network.CuentaPorCobrar

/**
 * A report row is either one account on its own or a client's several accounts; being sealed, a
 * when over it covers both.
 */
sealed interface FilaCuentas {
    data class Cuenta(val cuenta: CuentaPorCobrar) : FilaCuentas
    /**
     * Built only when a client has two or more accounts; the amounts are sums over cuentas.
     */
    data class Grupo(
        val clave: String,                 // nombre normalizado del cliente
        val cliente: String,               // nombre mostrado
        val cuentas: List<CuentaPorCobrar>,// múltiples deudas, más reciente primero
        val creadoEn: String?,             // fecha de la deuda más reciente
        val total: Double,                 // suma del total de las cuentas
        val pagado: Double,                // suma de lo abonado
        val saldo: Double,                 // pendiente agregado
        val saldadaEn: String? = null      // cuándo se saldó la última
    ) : FilaCuentas
}
