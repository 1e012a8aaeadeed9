package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.actualizar_persona.ActualizarPersonaScreen

/** Edición de una persona; el id llega en personaId y "-1" (sin id) abre el buscador vacío. */
@Composable
internal fun ActualizarPersonaRoute(entrada: NavBackStackEntry, onVolver: () -> Unit) =
    ActualizarPersonaScreen(
        onVolver = onVolver,
        personaAlAbrir = entrada.arguments?.getString("personaId")?.toIntOrNull()?.takeIf { it != -1 },
    )
