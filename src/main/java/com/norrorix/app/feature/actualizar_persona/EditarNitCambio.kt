package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only nit with valor, other fields kept as copied.
 */
internal class EditarNitCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(nit = valor)
}
