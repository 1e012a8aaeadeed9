package com.norrorix.app.feature.configuracion

import androidx.compose.runtime.MutableState

/** Acción al elegir una opción: cierra el menú desplegable y notifica. */
class DesplegableElegirAction<T>(
    private val onElegir: (T) -> Unit,
    private val valor: T,
    private val abierto: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // The menu is closed before the callback, so onElegir runs with it already closed.
        abierto.value = false
        onElegir(valor)
    }
}
