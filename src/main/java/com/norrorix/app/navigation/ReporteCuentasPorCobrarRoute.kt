/*
 * Renders ReporteCuentasPorCobrarScreen for one destination. It passes a back callback and a
 * turnos-caja callback, and both wrap the NavHostController this route was built with.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_cuentas_por_cobrar.ReporteCuentasPorCobrarScreen

internal class ReporteCuentasPorCobrarRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Callback objects are built on each recomposition, not remembered, so the screen may
        // receive new instances every time.
        ReporteCuentasPorCobrarScreen(
            onBack = ReporteCuentasPorCobrarPopBack(navController),
            onTurnosCaja = ReporteCuentasPorCobrarTurnosCaja(navController)
        )
    }
}
