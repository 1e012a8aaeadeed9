package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only nombreComercial with valor, other fields kept as copied.
 */
internal class EditarNombreComercialCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(nombreComercial = valor)
}
