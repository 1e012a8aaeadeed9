/*
 * Flips the view model's verEntregadas flag; cambiarVerEntregadas also saves it and reloads the
 * board.
 */
package com.norrorix.app.feature.comandas_digitales

class ToggleVerEntregadas(private val viewModel: ComandasDigitalesViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cambiarVerEntregadas(!viewModel.verEntregadas)
    }
}
