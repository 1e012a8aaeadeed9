package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import com.norrorix.app.feature.panel_plataforma.PanelPlataformaScreen

/** Panel del superadmin: al entrar a un negocio se abre su lobby. */
@Composable
internal fun PanelPlataformaRoute(onVolver: () -> Unit, onCerrarSesion: () -> Unit, onEntrarATenant: (Int) -> Unit) =
    PanelPlataformaScreen(onEntrarATenant = onEntrarATenant, onCerrarSesion = onCerrarSesion, onVolver = onVolver)
