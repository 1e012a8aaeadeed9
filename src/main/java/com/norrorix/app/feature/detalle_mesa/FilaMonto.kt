package com.norrorix.app.feature.detalle_mesa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.norrorix.app.core.moneda.Moneda

/**
 * Una fila capturada en una grilla de montos multi-moneda (pagos o propinas). Guarda el
 * texto de entrada (`montoTexto`) en la moneda en que se capturó la fila (`moneda`), y el
 * método. `monto` lo devuelve siempre EN COBRO, que es en lo que trabaja la calculadora.
 */
class FilaMonto(
    metodoInicial: String,
    /** Monto a pre-llenar en COBRO. */
    montoInicialEnCobro: Double,
) {
    var metodo by mutableStateOf(metodoInicial)

    /** Moneda en que se captura esta fila (independiente de las otras filas). */
    var moneda by mutableStateOf(Moneda.codigoDestino())
        private set

    var montoTexto by mutableStateOf("")

    init {
        escribir(montoInicialEnCobro)
    }

    /** El monto de la fila, DEVUELTO SIEMPRE EN COBRO (para la calculadora). */
    val monto: Double
        get() {
            val enMonedaFila = Moneda.leerNumero(montoTexto, moneda)
            // Only rows captured in the base currency are converted. Any other code is read as
            // already in the charge currency.
            return if (moneda == Moneda.codigoBase()) Moneda.aDestino(enMonedaFila) else enMonedaFila
        }

    /** Escribe un monto dado EN COBRO en esta fila, en su moneda de captura. */
    fun escribir(montoEnCobro: Double) {
        // Zero or negative amounts leave the field blank instead of writing a number.
        if (montoEnCobro <= 0.0) {
            montoTexto = ""
            return
        }
        val enMonedaFila = if (moneda == Moneda.codigoBase()) Moneda.aBase(montoEnCobro) else montoEnCobro
        montoTexto = Moneda.numeroPlano(enMonedaFila, moneda)
    }

    fun editar(texto: String) {
        montoTexto = Moneda.filtrarEntrada(texto, moneda)
    }

    /** Convierte el monto capturado a [hacia] y fija esa moneda en la fila. */
    fun cambiarMoneda(hacia: String) {
        if (hacia == moneda) return
        // Read before moneda changes, since parsing depends on the row's current currency.
        val monto = Moneda.leerNumero(montoTexto, moneda)
        val anterior = moneda
        moneda = hacia
        // A blank or zero amount stays blank after the switch.
        montoTexto = if (monto > 0.0) {
            Moneda.numeroPlano(Moneda.convertirEntre(monto, anterior, hacia), hacia)
        } else {
            ""
        }
    }
}
