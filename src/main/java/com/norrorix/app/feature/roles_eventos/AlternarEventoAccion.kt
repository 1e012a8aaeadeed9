/*
 * Checkbox callback tied to one catalog event; it forwards the new checked state with the event's
 * clave to the view model.
 */
package com.norrorix.app.feature.roles_eventos

import com.norrorix.app.core.network.EventoCatalogo

internal class AlternarEventoAccion(private val viewModel: RolesEventosViewModel, private val evento: EventoCatalogo) : (Boolean) -> Unit {
    override fun invoke(marcado: Boolean) {
        viewModel.alternarEvento(evento.clave, marcado)
    }
}
