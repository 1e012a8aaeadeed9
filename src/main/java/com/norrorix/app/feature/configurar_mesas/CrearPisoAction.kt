/*
 * Confirm callback that reads nombre at call time and passes that text to onConfirmar.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState

internal class CrearPisoAction(
    private val onConfirmar: (String) -> Unit,
    private val nombre: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        onConfirmar(nombre.value)
    }
}
