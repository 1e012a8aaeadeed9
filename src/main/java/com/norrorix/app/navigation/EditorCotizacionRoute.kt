package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.cotizaciones.EditorCotizacionScreen

/** Editor de cotizaciones: un id en la ruta mayor que 0 edita esa cotización; "-1" o 0 es una nueva. */
@Composable
internal fun EditorCotizacionRoute(entrada: NavBackStackEntry, onVolver: () -> Unit) =
    EditorCotizacionScreen(
        cotizacionId = entrada.arguments?.getString("cotizacionId")?.toIntOrNull()?.takeIf { it > 0 },
        onVolver = onVolver,
    )
