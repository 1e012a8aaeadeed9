/*
 * Shows each emitted AvisoPersona as a long Toast.
 */
package com.norrorix.app.feature.actualizar_persona

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class AvisoPersonaCollector(private val contexto: Context) : FlowCollector<AvisoPersona> {
    override suspend fun emit(aviso: AvisoPersona) {
        // A non-null mensaje wins; otherwise resource texto is formatted with args as varargs.
        val mensaje = aviso.mensaje ?: contexto.getString(aviso.texto, *aviso.args.toTypedArray())
        Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show()
    }
}
