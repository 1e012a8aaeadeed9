/*
 * Renders FlujoVentasScreen and makes its back callback pop the current entry off the
 * NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.flujo_ventas.FlujoVentasScreen

class FlujoVentasRoute(
    private val navController: NavHostController
) {

    /**
     * Called with the navigation scope and entry, like the other route classes.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FlujoVentasScreen(
            onBack = { navController.popBackStack() }
        )
    }

}
