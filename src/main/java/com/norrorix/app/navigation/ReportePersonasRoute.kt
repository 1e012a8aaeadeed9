/*
 * Renders ReportePersonasScreen for one destination. It gives the screen a back callback that pops
 * one entry and an edit callback that forwards a persona id to the update route.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_personas.ReportePersonasScreen

internal class ReportePersonasRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both callbacks are built again on every recomposition, since neither is remembered.
        ReportePersonasScreen(
            onVolver = ReportePersonasPopBack(navController),
            onEditarPersona = ReportePersonasActualizar(navController)
        )
    }
}
