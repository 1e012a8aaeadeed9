package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update returning a copy with only b10 replaced by v.
 */
internal class FormularioBandera10Cambio(private val v: Boolean) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(esCliente = v)
}
