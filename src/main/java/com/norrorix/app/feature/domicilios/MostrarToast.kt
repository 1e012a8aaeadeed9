/*
 * Collects strings from a flow and shows each one as a long toast in the given context.
 */
package com.norrorix.app.feature.domicilios

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class MostrarToast(
    private val contexto: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(contexto, value, Toast.LENGTH_LONG).show()
    }
}
