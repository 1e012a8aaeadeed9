package com.norrorix.app.feature.compra

/** Acción del pie que vacía la planilla de compra. */
internal fun vaciarPlanilla(viewModel: CompraViewModel): () -> Unit = viewModel::vaciarPlanilla
