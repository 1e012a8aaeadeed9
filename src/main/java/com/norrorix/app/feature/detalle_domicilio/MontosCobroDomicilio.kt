package com.norrorix.app.feature.detalle_domicilio

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.PagoCobro

/**
 * Desglose de cobro de un domicilio. [enBase] lo pasa de moneda DESTINO a moneda BASE.
 *
 * [faltaCobrar] es true si [balance], redondeado en moneda destino, queda > 0.
 */
data class MontosCobroDomicilio(
    val subtotalArticulos: Double,
    val tarifa: Double,
    val domicilioCobrado: Double,
    val descuento: Double,
    val pagado: Double,
    val totalACobrar: Double,
    val balance: Double,
    val pagos: List<PagoCobro>,
    val vuelto: Double,
) {
    /**
     * Rounding in destination currency keeps tiny float leftovers from counting as owed. An
     * overpaid balance, which is negative, also counts as fully collected.
     */
    val faltaCobrar: Boolean get() = Moneda.redondearDestino(balance) > 0.0

    /**
     * Convierte cada monto de este desglose, incluidos los pagos, de DESTINO a BASE.
     */
    fun enBase(): MontosCobroDomicilio = MontosCobroDomicilio(
        subtotalArticulos = Moneda.aBase(subtotalArticulos),
        tarifa = Moneda.aBase(tarifa),
        domicilioCobrado = Moneda.aBase(domicilioCobrado),
        descuento = Moneda.aBase(descuento),
        pagado = Moneda.aBase(pagado),
        totalACobrar = Moneda.aBase(totalACobrar),
        balance = Moneda.aBase(balance),
        pagos = pagos.map { it.copy(monto = Moneda.aBase(it.monto)) },
        vuelto = Moneda.aBase(vuelto),
    )
}
