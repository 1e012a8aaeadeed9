package com.norrorix.app.feature.cotizaciones

import com.norrorix.app.core.moneda.Moneda

/**
 * Una línea de la cotización. Si [articuloId] es null es una LÍNEA LIBRE: el usuario tipea
 * el nombre, una cantidad y un precio y al guardar el artículo se resuelve en el catálogo.
 * [precio] SIEMPRE en moneda base.
 */
data class FilaCotizacion(
    val rowId: Int,
    val articuloId: Int?,
    val descripcion: String,
    val cantidad: Double,
    val precio: Double,
) {
    /**
     * Each line total is rounded in base currency, and the subtotal rounds their sum again.
     */
    val total: Double get() = Moneda.redondearBase(cantidad * precio)
}
