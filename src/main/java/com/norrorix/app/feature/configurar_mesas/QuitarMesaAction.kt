/*
 * Remove callback that calls onQuitar with mesa. It does nothing when mesa is null.
 */
package com.norrorix.app.feature.configurar_mesas

internal class QuitarMesaAction(
    private val mesa: MesaEditable?,
    private val onQuitar: (MesaEditable) -> Unit,
) : () -> Unit {

    override fun invoke() {
        val editable = mesa ?: return
        onQuitar(editable)
    }
}
