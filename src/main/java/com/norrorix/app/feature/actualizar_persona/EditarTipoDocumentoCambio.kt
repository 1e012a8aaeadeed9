package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only texto2 with v, other fields kept as copied.
 */
internal class FormularioTexto2Cambio(private val v: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(tipoDocumento = v)
}
