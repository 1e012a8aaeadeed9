/*
 * Renders RegistroNegocioScreen. Both of its callbacks pop the current entry, but a successful
 * registration first leaves the created user on the SavedStateHandle of the entry beneath.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.registro_negocio.RegistroNegocioScreen

class RegistroNegocioRoute(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        RegistroNegocioScreen(
            onIrALogin = { navController.popBackStack() },
            onRegistroExitoso = { usuarioCreado ->
                // Guardamos el usuario recién creado en el handle de la
                // entrada anterior antes de volver
                navController.previousBackStackEntry?.savedStateHandle?.set(
                    "usuario_recien_creado",
                    usuarioCreado
                )
                navController.popBackStack()
            }
        )
    }

}
