/*
 * Collector that shows each emitted String as a short Toast on the captured context; it fits the
 * view model's avisos flow of Strings.
 */
package com.norrorix.app.feature.comandas_digitales

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

class MostrarMensajeToast(private val contexto: Context) : FlowCollector<String> {
    override suspend fun emit(mensaje: String) {
        Toast.makeText(contexto, mensaje, Toast.LENGTH_SHORT).show()
    }
}
