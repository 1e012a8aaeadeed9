/*
 * Renders the deliveries screen for its navigation entry and turns each screen callback into a
 * step on the shared navigation controller. Lobby and counter switch tabs through navegarATab,
 * while perfil, the sale report and a new delivery are pushed onto the back stack. Logout runs in
 * the coroutine scope passed in.
 */
package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.domicilios.DomiciliosScreen
import kotlinx.coroutines.CoroutineScope

internal class DomiciliosEntrada(
    private val navController: NavHostController,
    private val alcanceCorrutinas: CoroutineScope
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
        // Opening a delivery is handed to DomicilioDetalleAction rather than an inline lambda.
        DomiciliosScreen(
            onIrAMesas = { navegarATab(navController, "lobby") },
            onIrAMostrador = { navegarATab(navController, "mostrador") },
            onIrAPerfil = { navController.navigate("perfil") },
            onIrAOpcion = { ruta, etiqueta -> irAOpcion(navController, ruta, etiqueta) },
            onCerrarSesion = { cerrarSesionYVolverALogin(alcanceCorrutinas, navController) },
            onAbrirDomicilio = DomicilioDetalleAction(navController),
            onIrALaVenta = { ventaId -> navController.navigate(FiushRutas.reporteVenta(ventaId)) },
            onNuevoDomicilio = { navController.navigate(FiushRutas.nuevoDomicilio()) }
        )
    }
}
