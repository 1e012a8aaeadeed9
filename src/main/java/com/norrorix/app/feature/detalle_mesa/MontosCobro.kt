package com.norrorix.app.feature.detalle_mesa

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.PagoCobro

/** Montos derivados de la cuenta, el descuento y la grilla de pagos (todo en moneda de cobro). */
data class MontosCobro(
    val subtotal: Double,
    val descuento: Double,
    /** Suma de la grilla de propina. */
    val propina: Double,
    /** Método al que se le imputa la propina (el primer método con propina > 0); null sin propina. */
    val propinaMetodo: String?,
    /** Parte del saldo a favor aplicada al cobro (≤ saldo y ≤ faltante). */
    val saldoAplicado: Double,
    /** Total aportado: suma de la grilla + [saldoAplicado]. */
    val pagado: Double,
    val totalACobrar: Double,
    /** Lo que AÚN falta cubrir: positivo = falta, 0 = pago exacto, negativo = cambio. */
    val balance: Double,
    /** Pagos validados (monto > 0), ya recortados al total. */
    val pagos: List<PagoCobro>,
) {
    /**
     * Rounded so a sub-cent float residue in balance is not reported as still owed.
     */
    val faltaCobrar: Boolean get() = Moneda.redondearDestino(balance) > 0.0

    /** Los MISMOS montos del cobro, convertidos de la moneda de cobro a la BASE. */
    fun enBase(): MontosCobro {
        // Each field is converted on its own. propinaMetodo, and each payment's method and moneda,
        // are kept as they are by copy.
        fun aBase(monto: Double): Double = Moneda.aBase(monto)
        return copy(
            subtotal = aBase(subtotal),
            descuento = aBase(descuento),
            propina = aBase(propina),
            saldoAplicado = aBase(saldoAplicado),
            pagado = aBase(pagado),
            totalACobrar = aBase(totalACobrar),
            balance = aBase(balance),
            pagos = pagos.map { it.copy(monto = aBase(it.monto)) },
        )
    }
}
