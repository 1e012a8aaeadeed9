/*
 * Drag callback that forwards each resize delta to the view model. It also sends the mesa's id and
 * the anchoPx and altoPx fixed at construction.
 */
package com.norrorix.app.feature.configurar_mesas

internal class RedimensionarMesaAction(
    private val viewModel: ConfigurarMesasViewModel,
    private val mesa: MesaEditable,
    private val anchoPx: Float,
    private val altoPx: Float,
) : (Float, Float) -> Unit {

    override fun invoke(dx: Float, dy: Float) {
        viewModel.redimensionarMesa(mesa.id, dx, dy, anchoPx, altoPx)
    }
}
