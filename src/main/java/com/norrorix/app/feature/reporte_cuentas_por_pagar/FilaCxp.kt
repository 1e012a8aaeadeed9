package com.norrorix.app.feature.reporte_cuentas_por_pagar

import com.norrorix.app.core.network.CuentaPorPagar

/**
 * Fila de la pestaña "Por pagar": una cuenta suelta, o un grupo de cuentas del mismo
 * proveedor.
 */
sealed interface FilaCxp {
    /**
     * Used when no other account shares this provider's normalized key.
     */
    data class Cuenta(val cuenta: CuentaPorPagar) : FilaCxp
    /**
     * Two or more same-provider accounts; amounts are their sums.
     */
    data class Grupo(
        val clave: String,
        val proveedor: String?,
        /** Cuentas del grupo, de más reciente a más vieja. */
        val cuentas: List<CuentaPorPagar>,
        val creadoEn: String?,
        val total: Double,
        val pagado: Double,
        val saldo: Double,
        val saldadaEn: String? = null,
    ) : FilaCxp
}
