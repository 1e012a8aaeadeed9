package com.norrorix.app.feature.detalle_domicilio

/**
 * Pago registrado en la toma de la carta del domicilio.
 */
data class PagoDeLaCarta(val metodo: String, val efectivoRecibido: Double) {
    /** True si es un efectivo que anuncia más que [total] (hay vuelto). */
    fun anuncioEfectivo(total: Double) =
        metodo == "efectivo" && efectivoRecibido > total
}
