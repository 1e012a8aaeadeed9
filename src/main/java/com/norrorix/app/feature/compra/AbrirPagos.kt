package com.norrorix.app.feature.compra

/** Acción del pie que abre el modal de pagos. */
internal fun abrirPagos(viewModel: CompraViewModel): () -> Unit = viewModel::abrirPagos
