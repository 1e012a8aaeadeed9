package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only nombre with valor, other fields kept as copied.
 */
internal class EditarNombreCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(nombre = valor)
}
