package com.norrorix.app.feature.cotizaciones

/** Una fila de la cotización siendo editada. */
data class FilaCotizacion(
    val rowId: Int,
    val articuloId: Int?,
    val descripcion: String,
    val cantidad: Double,
    val precio: Double,
) {
    /**
     * Recomputed on every read from cantidad and precio, with no rounding.
     */
    val total: Double get() = cantidad * precio
}
