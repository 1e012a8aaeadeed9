package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only direccion with valor, other fields kept as copied.
 */
internal class EditarDireccionCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(direccion = valor)
}
