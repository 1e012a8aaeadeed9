/*
 * Flow collector that shows each emitted string as a long Toast, in the order the flow emits them.
 */
package com.norrorix.app.feature.detalle_domicilio

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class MostrarMensajeCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
