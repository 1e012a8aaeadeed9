package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.norrorix.app.core.network.MesaResumen
import com.norrorix.app.feature.lobby.LobbyScreen

/**
 * El lobby unido a la navegación: la mesa, las opciones, el perfil y la sesión van por los
 * callbacks del grafo; las pestañas y los avisos de pedidos, por sus acciones sobre [navController].
 */
@Composable
internal fun LobbyMesasRoute(
    onOpcion: (String?) -> Unit,
    onIrMesa: (MesaResumen) -> Unit,
    onIrTab: (String) -> Unit,
    onCerrarSesion: () -> Unit,
    navController: NavHostController,
) = LobbyScreen(
    onAbrirMesa = onIrMesa,
    onIrADomicilios = DomiciliosTabAction(navController),
    onAbrirDomicilio = DomicilioDetalleAction(navController),
    onIrALaVenta = ReporteVentaAction(navController),
    onIrAMostrador = MostradorTabAction(navController),
    onIrAPerfil = { onIrTab(FiushRutas.PERFIL) },
    onIrAOpcion = { clave, _ -> onOpcion(clave) },
    // Abrir el turno es la opción de turnos de caja.
    onAbrirTurno = { onOpcion("turnos_caja") },
    onCerrarSesion = onCerrarSesion,
)
