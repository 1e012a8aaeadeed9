package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only texto6 with v, other fields kept as copied.
 */
internal class FormularioTexto6Cambio(private val v: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(direccion = v)
}
