package com.norrorix.app.navigation

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

/**
 * Cierra sesión y vuelve a la pantalla de login.
 */
internal class CerrarSesionAction(
    private val alcanceCorrutinas: CoroutineScope,
    private val navController: NavHostController
) : () -> Unit {
    /**
     * Exposes logout as a plain () -> Unit callback, using the caller's coroutine scope.
     */
    override fun invoke() {
        cerrarSesionYVolverALogin(alcanceCorrutinas, navController)
    }
}
