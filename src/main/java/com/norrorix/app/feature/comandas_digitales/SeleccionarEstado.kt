/*
 * Click callback that writes its fixed state string into the shared selection state.
 */
package com.norrorix.app.feature.comandas_digitales

import androidx.compose.runtime.MutableState

class SeleccionarEstado(private val estado: String, private val elegida: MutableState<String>) : () -> Unit {
    override fun invoke() {
        elegida.value = estado
    }
}
