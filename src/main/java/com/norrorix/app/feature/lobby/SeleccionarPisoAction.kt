package com.norrorix.app.feature.lobby

import com.norrorix.app.core.network.Piso

/**
 * onClick lambda para seleccionar un piso.
 */
private class SeleccionarPisoAction(
    private val viewModel: LobbyViewModel,
    private val piso: Piso
) : () -> Unit {
    /**
     * Only the floor id is passed on, not the Piso itself.
     */
    override fun invoke() { viewModel.seleccionarPiso(piso.id) }
}
