package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only texto3 with v, other fields kept as copied.
 */
internal class FormularioTexto3Cambio(private val v: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(nit = v)
}
