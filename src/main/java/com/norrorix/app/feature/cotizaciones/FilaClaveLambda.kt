/*
 * Keys each row by its rowId, so the index plays no part.
 */
package com.norrorix.app.feature.cotizaciones

internal object FilaClaveLambda : (Int, FilaCotizacion) -> Any {
    override fun invoke(index: Int, fila: FilaCotizacion): Any = fila.rowId
}
