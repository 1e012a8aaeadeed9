package com.norrorix.app.feature.actualizar_persona

/**
 * Each text change reaches editar as a full replacement of nombreComercial.
 */
internal class EditarNombreComercial(private val viewModel: ActualizarPersonaViewModel) : (String) -> Unit {
    override fun invoke(valor: String) = viewModel.editar(EditarNombreComercialCambio(valor))
}
