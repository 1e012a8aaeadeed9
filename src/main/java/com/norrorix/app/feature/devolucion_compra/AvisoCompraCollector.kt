package com.norrorix.app.feature.devolucion_compra

import android.content.Context
import android.widget.Toast
import com.norrorix.app.feature.compra.AvisoCompra
import com.norrorix.app.feature.compra.resolver
import kotlinx.coroutines.flow.FlowCollector

/**
 * Muestra cada aviso como un Toast; si no trae mensaje propio, arma el texto
 * desde el recurso y sus argumentos.
 */
internal class AvisoCompraCollector(
    private val contexto: Context,
) : FlowCollector<AvisoCompra> {
    override suspend fun emit(compra: AvisoCompra) {
        // A non-null mensaje wins; otherwise each arg is resolved with the context before
        // formatting the texto resource.
        val mensaje = compra.mensaje
            ?: contexto.getString(compra.texto, *compra.args.map { resolver(contexto, it) }.toTypedArray())
        Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show()
    }
}
