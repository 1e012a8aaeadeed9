package com.norrorix.app.feature.devolucion_compra

/** «Iniciar registro» desde el pie. */
internal class PieIniciarRegistro(viewModel: DevolucionCompraViewModel)
    : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, DevolucionCompraViewModel::class.java,
    "iniciarRegistro",
    "iniciarRegistro()V",
    0), Function0<Unit> {
    /**
     * Calls iniciarRegistro on the bound view model. The receiver is always that view model.
     */
    override fun invoke() = (receiver as DevolucionCompraViewModel).iniciarRegistro()
}
