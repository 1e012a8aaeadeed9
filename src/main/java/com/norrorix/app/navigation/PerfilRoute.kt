package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.norrorix.app.feature.perfil.PerfilScreen

/**
 * Pestaña del perfil: Atrás vuelve al lobby y el superadmin puede ir al panel de la plataforma.
 * El panel guardado al entrar a un negocio aún tiene ese negocio elegido y volvería a entrar:
 * se descarta, y el panel se abre nuevo hasta que el usuario elija un negocio.
 */
@Composable
internal fun PerfilRoute(onIrTab: (String) -> Unit, onCerrarSesion: () -> Unit, navController: NavHostController) =
    PerfilScreen(
        onVolver = { onIrTab(FiushRutas.LOBBY) },
        onCerrarSesion = onCerrarSesion,
        onIrAPlataforma = { navController.clearBackStack(FiushRutas.PANEL_PLATAFORMA); onIrTab(FiushRutas.PANEL_PLATAFORMA) },
    )
