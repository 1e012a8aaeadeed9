package com.norrorix.app.feature.crear_recetas

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows every notice as a long Toast; args are spread as the format arguments of texto.
 */
internal class AvisoRecetaCollector(
    private val contexto: Context
) : FlowCollector<AvisoReceta> {
    override suspend fun emit(value: AvisoReceta) {
        // Si llega un mensaje ya resuelto se muestra tal cual; si no, se
        // resuelve el recurso estático con sus argumentos en la UI.
        val texto = value.mensaje ?: contexto.getString(value.texto, *value.args.toTypedArray())
        // Toast must be shown from a Looper thread, normally the main thread.
        Toast.makeText(contexto, texto, Toast.LENGTH_LONG).show()
    }
}
