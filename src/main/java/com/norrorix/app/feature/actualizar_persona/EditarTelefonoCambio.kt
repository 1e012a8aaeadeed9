package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only texto7 with v, other fields kept as copied.
 */
internal class FormularioTexto7Cambio(private val v: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(telefono = v)
}
