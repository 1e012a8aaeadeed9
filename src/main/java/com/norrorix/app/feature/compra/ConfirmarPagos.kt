package com.norrorix.app.feature.compra

/** Acción que confirma los pagos cargados. */
internal fun confirmarPagos(viewModel: CompraViewModel): () -> Unit = viewModel::confirmarPagos
