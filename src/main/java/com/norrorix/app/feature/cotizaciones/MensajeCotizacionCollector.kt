/*
 * Collects message strings from a flow and shows each one as a long toast in the given context.
 */
package com.norrorix.app.feature.cotizaciones

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class MensajeCotizacionCollector(
    private val contexto: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(contexto, value, Toast.LENGTH_LONG).show()
    }
}
