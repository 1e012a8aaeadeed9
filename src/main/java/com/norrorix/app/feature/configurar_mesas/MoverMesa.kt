/*
 * Drag callback bound to one table that forwards the new x and y to moverMesa, together with that
 * table's id and the captured anchoPx and altoPx.
 */
package com.norrorix.app.feature.configurar_mesas

internal class MoverMesa(
    private val viewModel: ConfigurarMesasViewModel,
    private val mesa: MesaEditable,
    private val anchoPx: Float,
    private val altoPx: Float,
) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        viewModel.moverMesa(mesa.id, x, y, anchoPx, altoPx)
    }
}
