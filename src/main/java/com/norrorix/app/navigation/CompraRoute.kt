/*
 * Renders CompraScreen for one navigation destination. Its back, turnos-caja and action callbacks
 * are each a small class that wraps the same NavHostController.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.compra.CompraScreen

internal class CompraRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // No callback is remembered, so each recomposition builds three new callback objects.
        CompraScreen(
            onBack = CompraOnBack(navController),
            onTurnosCaja = CompraOnTurnosCaja(navController),
            onAction = CompraOnAction(navController),
        )
    }
}
