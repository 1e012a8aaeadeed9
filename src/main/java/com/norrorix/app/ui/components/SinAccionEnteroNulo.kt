package com.norrorix.app.ui.components

/** Acción vacía por entero nulo. */
private object SinAccionEnteroNulo : (Int?) -> Unit {
    /**
     * Ignores the id, null included, for any (Int?) -> Unit callback.
     */
    override fun invoke(ventaId: Int?) {}
}
