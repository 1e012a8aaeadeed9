package com.norrorix.app.core.network

/** Movimientos + resumen de totales. */
data class ListadoMovimientos(
    val movimientos: List<MovimientoArticulo>,
    val resumen: ResumenMovimientos,
    /** true si la lista se recortó al limite. */
    val truncado: Boolean,
    val limite: Int,
)
