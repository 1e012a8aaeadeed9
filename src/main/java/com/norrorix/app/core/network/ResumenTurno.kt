package com.norrorix.app.core.network

/** Resumen del corte de caja. */
data class ResumenTurno(
    val base: Double,
    val retiros: Double,
    val gastosEfectivo: Double,
    /** Ventas del turno agrupadas por método de pago. */
    val porMetodo: List<MetodoTurno>,
    /** Total según el sistema. */
    val totalSistema: Double,
    /** Movimientos del turno. */
    val movimientos: List<MovimientoTurno>
) {
    /** Primer método de pago en efectivo, o null si no hay. */
    val efectivo: MetodoTurno? get() = porMetodo.firstOrNull { it.esEfectivo }
}
