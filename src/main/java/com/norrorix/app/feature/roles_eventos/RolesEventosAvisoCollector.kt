package com.norrorix.app.feature.roles_eventos

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector de avisos.
 *
 * Resuelve el mensaje final (literal o desde recursos) y lo muestra en un Toast.
 */
internal class RolesEventosAvisoCollector<T>(
    private val contexto: Context
) : FlowCollector<AvisoRoles> {
    override suspend fun emit(value: AvisoRoles) {
        // A literal mensaje takes priority; otherwise texto is a string resource formatted with
        // args.
        val mensaje = value.mensaje ?: contexto.getString(value.texto, *value.args.toTypedArray())
        Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show()
    }
}
