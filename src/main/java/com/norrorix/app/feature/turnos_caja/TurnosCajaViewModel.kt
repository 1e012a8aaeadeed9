package com.norrorix.app.feature.turnos_caja

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoTurno
import com.norrorix.app.core.network.ResumenTurno

import kotlin.math.roundToLong

// ── Helpers de dominio ────────────────────
private fun r2(v: Double): Double = (v * 100.0).roundToLong() / 100.0

/**
 * Recalcula el sistema de cada método de pago (ingresos menos egresos; el
 * efectivo además suma la base y resta retiros y gastos en efectivo) y el
 * esperado total como suma de esos sistemas.
 */
private fun recalcular(r: ResumenTurno): ResumenTurno {
    val porMetodo = r.porMetodo.map { m ->
        val ingresos = m.ventas + m.abonoCredito + m.anticipos + m.devolucionCompra
        val egresos = m.compras + m.abonoProveedor
        m.copy(
            sistema = r2(
                if (m.esEfectivo) {
                    // Cash example: ingresos 100, base 50, retiros 20, gastos 10, egresos 5 gives
                    // 115.
                    ingresos + r.base - r.retiros - r.gastosEfectivo - egresos
                } else {
                    ingresos - egresos
                }
            )
        )
    }
    // Each sistema is already rounded; the sum is rounded again by r2, e.g. 1.006 becomes 1.01.
    return r.copy(porMetodo = porMetodo, esperado = r2(porMetodo.sumOf { it.sistema }))
}

/** Lee un monto escrito en un campo y lo pasa a la unidad base. */
fun leerMonto(texto: String): Double = Moneda.aBase(Moneda.leerNumero(texto))
