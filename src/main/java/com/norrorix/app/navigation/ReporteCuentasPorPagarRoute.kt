/*
 * Renders ReporteCuentasPorPagarScreen for one destination. It wires the back and turnos-caja
 * callbacks to small classes that share the NavHostController held by this route.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_cuentas_por_pagar.ReporteCuentasPorPagarScreen

internal class ReporteCuentasPorPagarRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Neither callback is remembered, so every recomposition passes the screen newly
        // constructed callback objects.
        ReporteCuentasPorPagarScreen(
            onBack = ReporteCuentasPorPagarPopBack(navController),
            onTurnosCaja = ReporteCuentasPorPagarTurnosCaja(navController)
        )
    }
}
