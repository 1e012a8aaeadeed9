/*
 * Renders RolesEventosScreen with a back callback that pops the current entry off the shared
 * NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.roles_eventos.RolesEventosScreen

class RolesEventosRoute(
    private val navController: NavHostController
) {

    /**
     * Invoked as route(scope, entry) through the operator modifier.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        RolesEventosScreen(
            onBack = { navController.popBackStack() }
        )
    }

}
