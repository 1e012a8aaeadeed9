/*
 * Renders the counter screen for its navigation entry and maps each screen callback onto the
 * shared navigation controller. Account, delivery and sale identifiers from the screen become
 * routes through FiushRutas before navigating. Option picks go through irAOpcion with both route
 * and label, and logout is launched in the coroutine scope passed in.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.mostrador.MostradorScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state beyond the controller and scope, which the callback lambdas reach on each
 * composition.
 */
internal class MostradorEntrada(
    private val navController: NavHostController,
    private val alcanceCorrutinas: CoroutineScope
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
        // Lobby and domicilios switch tabs via navegarATab, while perfil, counter account, delivery
        // detail and report are pushed with navigate, so back returns here.
        MostradorScreen(
            onIrAMesas = { navegarATab(navController, "lobby") },
            onIrADomicilios = { navegarATab(navController, "domicilios") },
            onAbrirCuenta = { idCuenta -> navController.navigate(FiushRutas.detalleCuenta(idCuenta)) },
            onAbrirDomicilio = { idDomicilio -> navController.navigate(FiushRutas.detalleDomicilio(idDomicilio)) },
            onIrALaVenta = { venta -> navController.navigate(FiushRutas.reporteVenta(venta)) },
            onIrAPerfil = { navController.navigate("perfil") },
            onIrAOpcion = { ruta, etiqueta -> irAOpcion(navController, ruta, etiqueta) },
            onCerrarSesion = { cerrarSesionYVolverALogin(alcanceCorrutinas, navController) }
        )
    }
}
