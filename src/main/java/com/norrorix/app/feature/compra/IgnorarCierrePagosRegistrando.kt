package com.norrorix.app.feature.compra

/**
 * Shared singleton callback; invoking it does nothing and returns Unit.
 */
internal object CompraScreenNoOp2 : () -> Unit {
    override fun invoke() {}
}
