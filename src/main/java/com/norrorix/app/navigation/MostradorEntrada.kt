package com.norrorix.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.norrorix.app.feature.mostrador.MostradorScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Connects the counter screen's callbacks to navigation. Logout runs in the coroutine scope the
 * caller supplies.
 */
internal class MostradorEntrada(
    private val navController: NavHostController,
    private val alcanceCorrutinas: CoroutineScope
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, entrada: NavBackStackEntry) {
        // Lobby and domicilios switch tabs via navegarATab, while perfil, table account, delivery
        // detail and report are pushed with navigate, so back returns here.
        MostradorScreen(
            alClickTabLobby = { navegarATab(navController, "lobby") },
            alClickTabDomicilios = { navegarATab(navController, "domicilios") },
            alClickMesa = { idMesa -> navController.navigate(FiushRutas.detalleCuenta(idMesa)) },
            alClickDomicilio = { idDomicilio -> navController.navigate(FiushRutas.detalleDomicilio(idDomicilio)) },
            alClickReporteVentas = { fecha -> navController.navigate(FiushRutas.reporteVenta(fecha)) },
            alClickTabPerfil = { navController.navigate("perfil") },
            alClickOpcion = { ruta, etiqueta -> irAOpcion(navController, ruta, etiqueta) },
            alClickCerrarSesion = { cerrarSesionYVolverALogin(alcanceCorrutinas, navController) }
        )
    }
}
