package com.norrorix.app.ui.components

/** Acción vacía por entero. */
private object SinAccionEntero : (Int) -> Unit {
    /**
     * Ignores the id, so it fits any (Int) -> Unit callback.
     */
    override fun invoke(pedidoId: Int) {}
}
