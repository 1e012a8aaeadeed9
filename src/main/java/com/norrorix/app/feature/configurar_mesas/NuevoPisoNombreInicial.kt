/*
 * Factory for a mutable state that starts as an empty string. Each call returns a new, independent
 * state.
 */
package com.norrorix.app.feature.configurar_mesas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NuevoPisoNombreInicial : () -> MutableState<String> {

    override fun invoke(): MutableState<String> = mutableStateOf("")
}
