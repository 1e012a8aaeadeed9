package com.norrorix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import com.norrorix.app.feature.reporte_inventario.ReporteInventarioScreen
import com.norrorix.app.feature.reporte_inventario.ReporteInventarioViewModel

/** Reporte de inventario: "minimo=true" en la ruta abre con el filtro de bajo el mínimo puesto. */
@Composable
fun ReporteInventarioRoute(entrada: NavBackStackEntry, onVolver: () -> Unit, onEditar: (Int) -> Unit) {
    val viewModel: ReporteInventarioViewModel = viewModel()
    val bajoMinimo = entrada.arguments?.getString("bajoMinimo") == "true"
    LaunchedEffect(bajoMinimo) { if (bajoMinimo) viewModel.soloBajoMinimo = true }
    ReporteInventarioScreen(onBack = onVolver, onEditar = onEditar, viewModel = viewModel)
}
