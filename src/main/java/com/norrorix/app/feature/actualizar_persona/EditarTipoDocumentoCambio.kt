package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update replacing only tipoDocumento with valor, other fields kept as copied.
 */
internal class EditarTipoDocumentoCambio(private val valor: String) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(tipoDocumento = valor)
}
