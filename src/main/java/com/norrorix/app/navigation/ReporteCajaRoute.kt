/*
 * Renders ReporteCajaScreen and wires its onVolver callback to pop the current entry off the
 * NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.reporte_caja.ReporteCajaScreen

class ReporteCajaRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only the back action is wired here.
        ReporteCajaScreen(onVolver = { navController.popBackStack() })
    }

}
