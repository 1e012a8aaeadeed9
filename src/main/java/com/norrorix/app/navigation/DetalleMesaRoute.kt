package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.core.network.CuentaResumen
import com.norrorix.app.feature.detalle_mesa.DetalleMesaScreen

/**
 * Detalle de una mesa: el id sale del argumento {mesaId} de la ruta. La pantalla de la mesa no
 * abre cuentas, así que onIrOrden no se usa.
 */
@Composable
internal fun DetalleMesaRoute(entrada: NavBackStackEntry, onVolver: () -> Unit, onIrOrden: (CuentaResumen) -> Unit) {
    val mesaId = entrada.arguments?.getString("mesaId")?.toIntOrNull() ?: return
    DetalleMesaScreen(mesaId = mesaId, onVolver = onVolver)
}
