package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only telefono with valor, other fields kept as copied.
 */
internal class EditarTelefonoCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(telefono = valor)
}
