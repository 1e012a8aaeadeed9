package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.devolucion_compra.DevolucionCompraScreen

/** Renders the purchase-return screen; its back callback is the graph's. */
@Composable
internal fun DevolucionCompraRoute(onVolver: () -> Unit) = DevolucionCompraScreen(onVolver)
