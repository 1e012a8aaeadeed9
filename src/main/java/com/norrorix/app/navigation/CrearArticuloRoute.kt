/*
 * Renders CrearArticuloScreen and routes its two callbacks. Going back pops this entry, while
 * creating a recipe pushes a route built from the supplied id.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.crear_articulo.CrearArticuloScreen

class CrearArticuloRoute(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        CrearArticuloScreen(
            onBack = {
                navController.popBackStack()
            },
            onCrearReceta = { id ->
                navController.navigate(
                    FiushRutas.crearRecetas(id)
                )
            }
        )
    }

}
