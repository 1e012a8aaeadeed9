package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.crear_recetas.CrearRecetasScreen
import com.norrorix.app.feature.crear_recetas.CrearRecetasViewModel

/** Recetas: con un id en la ruta ("-1" si no hay) abre la receta de ese producto. */
@Composable
fun CrearRecetaRoute(entrada: NavBackStackEntry, onVolver: () -> Unit) {
    val viewModel: CrearRecetasViewModel = viewModel()
    val articuloId = entrada.arguments?.getString("articuloId")?.toIntOrNull() ?: -1
    LaunchedEffect(articuloId) { if (articuloId > 0) viewModel.precargar(articuloId) }
    CrearRecetasScreen(onBack = onVolver, viewModel = viewModel)
}
