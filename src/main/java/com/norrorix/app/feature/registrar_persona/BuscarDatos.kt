/*
 * Adapts viewModel.buscarDatos as a no-argument function and calls it once per invoke.
 */
package com.norrorix.app.feature.registrar_persona

// BuscarDatos (buscar_datos)
internal class BuscarDatos(
    private val viewModel: RegistrarPersonaViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.buscarDatos()
    }
}
