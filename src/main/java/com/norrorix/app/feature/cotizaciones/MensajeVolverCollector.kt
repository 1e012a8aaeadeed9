/*
 * Shows each collected message as a short toast, then calls onVolver, so every message also
 * triggers the return callback.
 */
package com.norrorix.app.feature.cotizaciones

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class MensajeVolverCollector(
    private val contexto: Context,
    private val onVolver: () -> Unit
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(contexto, value, Toast.LENGTH_SHORT).show()
        onVolver()
    }
}
