package com.norrorix.app.feature.actualizar_persona

/**
 * Sets credito to v outright, so repeating it gives the same result.
 */
internal class FormularioBandera12Cambio(private val v: Boolean) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(credito = v)
}
