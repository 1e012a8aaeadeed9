package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update returning a copy with only esProveedor replaced by valor.
 */
internal class EditarEsProveedorCambio(private val valor: Boolean) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(esProveedor = valor)
}
