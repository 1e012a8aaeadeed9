package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.perfil.PerfilScreen

/** Pestaña del perfil: Atrás vuelve al lobby y el superadmin puede ir al panel de la plataforma. */
@Composable
internal fun PerfilRoute(onIrTab: (String) -> Unit, onCerrarSesion: () -> Unit) =
    PerfilScreen(
        onVolver = { onIrTab(FiushRutas.LOBBY) },
        onCerrarSesion = onCerrarSesion,
        onIrAPlataforma = { onIrTab(FiushRutas.PANEL_PLATAFORMA) },
    )
