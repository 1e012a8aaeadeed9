package com.norrorix.app.feature.compra

/** Acción que agrega un pago en el modal de pagos. */
internal fun agregarPago(viewModel: CompraViewModel): () -> Unit = viewModel::agregarPago
