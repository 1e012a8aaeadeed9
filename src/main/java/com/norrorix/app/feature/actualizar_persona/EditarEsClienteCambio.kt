package com.norrorix.app.feature.actualizar_persona

/**
 * Pure update returning a copy with only esCliente replaced by valor.
 */
internal class EditarEsClienteCambio(private val valor: Boolean) : (FormPersona) -> FormPersona {
    override fun invoke(it: FormPersona) = it.copy(esCliente = valor)
}
