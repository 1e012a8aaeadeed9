package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.devolucion_compra.DevolucionCompraScreen

/** Renders the purchase-return screen; its back and open-shift callbacks are the graph's. */
@Composable
internal fun DevolucionCompraRoute(onVolver: () -> Unit, onAbrirTurno: () -> Unit) = DevolucionCompraScreen(onVolver, onAbrirTurno)
