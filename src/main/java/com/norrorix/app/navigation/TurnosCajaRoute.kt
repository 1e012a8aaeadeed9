/*
 * Renders TurnosCajaScreen and makes its back callback pop the current entry off the
 * NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.turnos_caja.TurnosCajaScreen

class TurnosCajaRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Any back action from the screen returns to the entry below.
        TurnosCajaScreen(onBack = { navController.popBackStack() })
    }

}
