/*
 * Shows each emitted AvisoCompra as a long Toast, using its ready text over a formatted resource
 * when present.
 */
package com.norrorix.app.feature.compra

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class MostrarAvisoCollector(private val contexto: Context) : FlowCollector<AvisoCompra> {
    override suspend fun emit(compra: AvisoCompra) {
        // Without mensaje, each arg goes through resolver before texto is formatted.
        val mensaje = compra.mensaje ?: contexto.getString(
            compra.texto,
            *compra.args.map { resolver(contexto, it) }.toTypedArray(),
        )
        Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show()
    }
}
