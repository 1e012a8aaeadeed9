/*
 * Collects a String flow and shows each emitted value as a Toast with LENGTH_LONG on contexto.
 */
package com.norrorix.app.feature.gastos

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

class GastosScreenToastCollector(
    private val contexto: Context
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(contexto, value, Toast.LENGTH_LONG).show()
    }
}
