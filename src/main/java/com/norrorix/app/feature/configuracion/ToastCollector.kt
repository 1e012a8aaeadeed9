package com.norrorix.app.feature.configuracion

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Recolector de mensajes efímeros: muestra cada evento como Toast corto. */
class ToastCollector(private val contexto: Context) : FlowCollector<String> {

    /**
     * Each emitted value shows its own toast; Toast must be created on a Looper thread.
     */
    override suspend fun emit(value: String) {
        Toast.makeText(contexto, value, Toast.LENGTH_SHORT).show()
    }
}
