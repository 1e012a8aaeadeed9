package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only texto5 with v, other fields kept as copied.
 */
internal class FormularioTexto5Cambio(private val v: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(nombreComercial = v)
}
