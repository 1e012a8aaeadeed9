package com.norrorix.app.feature.compra

/** Acción de cancelar en los botones del modal de pagos. */
internal fun cerrarPagosDesdeFooter(viewModel: CompraViewModel): () -> Unit = viewModel::cerrarPagos
