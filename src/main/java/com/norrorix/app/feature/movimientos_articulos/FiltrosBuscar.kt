package com.norrorix.app.feature.movimientos_articulos

/** Acción "actualizar el texto de búsqueda". */
fun FiltrosBuscar(viewModel: MovimientosArticulosViewModel): (String) -> Unit = { viewModel.buscar = it }
