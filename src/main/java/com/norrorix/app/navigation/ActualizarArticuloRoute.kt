/*
 * Reads articuloId from the route and hands one view model to the update screen. When the id is
 * positive, it first asks that view model to preload the article.
 */
package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.actualizar_articulo.ActualizarArticuloScreen
import com.norrorix.app.feature.actualizar_articulo.ActualizarArticuloViewModel

/** Actualizar artículo: con un id en la ruta ("-1" si no hay) precarga ese artículo. */
@Composable
fun ActualizarArticuloRoute(entrada: NavBackStackEntry, onVolver: () -> Unit) {
    val viewModel: ActualizarArticuloViewModel = viewModel()
    val articuloId = entrada.arguments?.getString("articuloId")?.toIntOrNull() ?: -1
    // A missing or unreadable id becomes -1, which is skipped along with 0. Keying on the id
    // repeats the preload only when the id changes.
    LaunchedEffect(articuloId) { if (articuloId > 0) viewModel.precargar(articuloId) }
    ActualizarArticuloScreen(onBack = onVolver, viewModel = viewModel)
}
