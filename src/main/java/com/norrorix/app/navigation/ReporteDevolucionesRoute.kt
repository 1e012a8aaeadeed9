/*
 * Renders ReporteDevolucionesScreen for one destination. It passes only a back callback, which
 * wraps this route's NavHostController and pops one entry.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_devoluciones.ReporteDevolucionesScreen

internal class ReporteDevolucionesRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The back callback is built again on each recomposition because it is not remembered.
        ReporteDevolucionesScreen(
            onBack = ReporteDevolucionesPopBack(navController)
        )
    }
}
