package com.norrorix.app.feature.compra

/** Acción que cierra el modal de pagos. */
internal fun cerrarPagosDesdeModal(viewModel: CompraViewModel): () -> Unit = viewModel::cerrarPagos
