package com.norrorix.app.feature.movimientos_articulos

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/** Muestra los mensajes que emite la pantalla como `Toast` largo. */
fun MostrarMensaje(contexto: Context): FlowCollector<String> =
    FlowCollector { texto ->
        Toast.makeText(contexto, texto, Toast.LENGTH_LONG).show()
    }
