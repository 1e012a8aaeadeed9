/*
 * Stores typed text in viewModel.nota but ignores any change longer than 255 characters.
 */
package com.norrorix.app.feature.gastos

class FormularioNotaHandler(
    private val viewModel: GastosViewModel
) : (String) -> Unit {
    override fun invoke(t: String) {
        if (t.length <= 255) viewModel.nota = t
    }
}
