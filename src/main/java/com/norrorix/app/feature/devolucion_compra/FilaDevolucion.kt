/*
 * Holds one return row, with the cost kept as the typed text. costoNum and subtotal are recomputed
 * from it on every read.
 */
package com.norrorix.app.feature.devolucion_compra

import com.norrorix.app.feature.compra.numero
import kotlin.math.max

data class FilaDevolucion(
    val rowId: Int,
    val articuloId: Int,
    val nombre: String,
    val cantidad: Double,
    val costo: String,
    val unidad: String = "UND",
    val cantidadPorUnidad: Double = 1.0,
) {
    /**
     * An unparsable or negative cost counts as 0.
     */
    val costoNum: Double get() = max(0.0, numero(costo))
    val subtotal: Double get() = cantidad * costoNum
}
