/*
 * Factory that creates a new mutable Compose state on each call, starting at the first order
 * state, "pendiente".
 */
package com.norrorix.app.feature.comandas_digitales

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object EstadoInicialComanda : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(ESTADOS_COMANDA.first())
}
