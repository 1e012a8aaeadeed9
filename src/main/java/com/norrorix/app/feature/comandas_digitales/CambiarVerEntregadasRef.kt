/*
 * Boolean callback that forwards to cambiarVerEntregadas, which saves the flag and reloads the
 * board.
 */
package com.norrorix.app.feature.comandas_digitales

class CambiarVerEntregadasRef(private val viewModel: ComandasDigitalesViewModel) : (Boolean) -> Unit {
    override fun invoke(entregadas: Boolean) {
        viewModel.cambiarVerEntregadas(entregadas)
    }
}
