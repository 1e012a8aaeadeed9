package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.detalle_domicilio.DetalleDomicilioScreen

/**
 * Detalle de un domicilio. El id llega como texto en la ruta; "0" (o uno ilegible) abre un
 * domicilio nuevo.
 */
@Composable
internal fun DetalleDomicilioRoute(entrada: NavBackStackEntry, onVolver: () -> Unit) =
    DetalleDomicilioScreen(entrada.arguments?.getString("domicilioId")?.toIntOrNull() ?: 0, onVolver)
