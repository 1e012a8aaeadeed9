/*
 * Renders CierresAutomaticosScreen and wires its onVolver callback so that leaving the screen pops
 * the current entry off the NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.cierres_automaticos.CierresAutomaticosScreen

class CierresAutomaticosRoute(
    private val navController: NavHostController
) {

    /**
     * The operator modifier lets an instance be called like a function, as route(scope, entry).
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CierresAutomaticosScreen(onVolver = { navController.popBackStack() })
    }

}
