/*
 * Renders ReporteComprasScreen for one destination. Both of its callbacks wrap this route's
 * NavHostController: one pops the back stack and the other opens the turnos_caja route.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_compras.ReporteComprasScreen

internal class ReporteComprasRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The callbacks are not remembered, so each recomposition creates fresh instances.
        ReporteComprasScreen(
            onBack = ReporteComprasPopBack(navController),
            onTurnosCaja = ReporteComprasTurnosCaja(navController)
        )
    }
}
