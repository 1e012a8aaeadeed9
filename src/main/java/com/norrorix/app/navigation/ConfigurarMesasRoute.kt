/*
 * Renders ConfigurarMesasScreen with a back callback that pops the current entry off the shared
 * NavHostController's back stack.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.configurar_mesas.ConfigurarMesasScreen

/**
 * Because it implements the composable function type, an instance can be passed anywhere that kind
 * of composable lambda is expected.
 */
class ConfigurarMesasRoute(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        ConfigurarMesasScreen(
            onBack = { navController.popBackStack() }
        )
    }

}
