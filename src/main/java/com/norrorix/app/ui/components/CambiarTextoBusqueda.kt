/*
 * Function object that writes each received string into the shared search text state.
 */
package com.norrorix.app.ui.components

import androidx.compose.runtime.MutableState

class CambiarTextoBusqueda(private val textoBusqueda: MutableState<String>) : (String) -> Unit {
    override fun invoke(texto: String) {
        textoBusqueda.value = texto
    }
}
