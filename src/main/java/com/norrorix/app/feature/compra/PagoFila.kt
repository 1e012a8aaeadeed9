/*
 * One payment line: a method slug and its typed amount, which the purchase screen reads with
 * numero.
 */
package com.norrorix.app.feature.compra

data class PagoFila(val id: Int, val metodo: String, val monto: String)
