/*
 * Reacts to account-change notices by asking the view model to reload its account when that
 * account's id is in the affected list.
 */
package com.norrorix.app.feature.detalle_cuenta

import com.norrorix.app.core.network.EscuchaDeEventos
import kotlinx.coroutines.flow.FlowCollector

internal class AvisoCuentasCollector(
    private val viewModel: DetalleCuentaViewModel,
) : FlowCollector<EscuchaDeEventos.AvisoDeCuentas> {
    override suspend fun emit(value: EscuchaDeEventos.AvisoDeCuentas) {
        // Notices that arrive before any account is loaded are ignored.
        val cuenta = viewModel.cuenta ?: return
        if (cuenta.id in value.cuentasAfectadas) viewModel.traerDeNuevoLaCuenta()
    }
}
