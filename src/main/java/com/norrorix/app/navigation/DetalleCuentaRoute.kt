package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.detalle_cuenta.DetalleCuentaScreen

/**
 * Detalle de una cuenta del mostrador: el id sale del argumento {cuentaId} de la ruta, y la
 * franja de "sin turno" abre los turnos de caja.
 */
@Composable
internal fun DetalleCuentaRoute(entrada: NavBackStackEntry, onVolver: () -> Unit, onAbrirTurno: () -> Unit) {
    val cuentaId = entrada.arguments?.getString("cuentaId")?.toIntOrNull() ?: return
    DetalleCuentaScreen(cuentaId = cuentaId, onVolver = onVolver, onAbrirTurno = onAbrirTurno)
}
