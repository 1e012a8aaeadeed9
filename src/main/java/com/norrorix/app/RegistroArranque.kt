package com.norrorix.app

import com.norrorix.app.ui.arranque.EstadoPaso
import com.norrorix.app.ui.arranque.LineaArranque
import kotlinx.coroutines.delay

// Lista de lineas que describen los pasos del arranque, con una breve pausa tras cada cambio
internal class RegistroArranque(
    private val lineas: MutableList<LineaArranque>
) {

    // Agrega una linea en curso para el paso que empieza
    suspend fun empezar(etiqueta: Int) {
        lineas += LineaArranque(etiqueta, EstadoPaso.EN_CURSO)
        delay(200L)
    }

    // Marca como listo el ultimo paso, con argumentos para su texto
    suspend fun terminar(etiqueta: Int, argumentos: Array<Any>) {
        // Overwrites the last line whatever its label, so it assumes empezar ran for this step.
        reemplazarUltima(LineaArranque(etiqueta, EstadoPaso.LISTO, argumentos.toList()))
        delay(200L)
    }

    // Marca como fallido el ultimo paso
    fun fallar(etiqueta: Int) {
        // Not suspend, so there is no pause after a failure.
        reemplazarUltima(LineaArranque(etiqueta, EstadoPaso.FALLO))
    }

    // Agrega una nueva linea ya marcada como lista, sin reemplazar la ultima
    suspend fun anotar(etiqueta: Int, argumentos: Array<Any>) {
        lineas += LineaArranque(etiqueta, EstadoPaso.LISTO, argumentos.toList())
        delay(200L)
    }

    private fun reemplazarUltima(linea: LineaArranque) {
        // On an empty list the line is appended, so terminar or fallar still shows up without
        // empezar.
        if (lineas.isEmpty()) lineas += linea else lineas[lineas.lastIndex] = linea
    }
}
