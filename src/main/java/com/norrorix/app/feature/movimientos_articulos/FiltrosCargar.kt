package com.norrorix.app.feature.movimientos_articulos

/** Acción "volver a cargar el listado". */
fun FiltrosCargar(viewModel: MovimientosArticulosViewModel): () -> Unit = { viewModel.cargar() }
