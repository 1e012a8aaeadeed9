/*
 * Notice the receivables ViewModel emits: either a string resource with format arguments, or just
 * a server message.
 */
package com.norrorix.app.feature.reporte_cuentas_por_cobrar

data class AvisoCuentas(val texto: Int = 0, val args: List<Any> = emptyList(), val mensaje: String? = null)
