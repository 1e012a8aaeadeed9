/*
 * Compact account summary with reference, optional client, item count, total, and a confirmed flag
 * that defaults to false.
 */
package com.norrorix.app.core.network

data class CuentaResumen(
    val id: Int,
    val referencia: String,
    val clienteNombre: String?,
    val articulosTotal: Int,
    val total: Double,
    val tieneConfirmados: Boolean = false,
)
