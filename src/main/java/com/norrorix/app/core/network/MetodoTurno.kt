package com.norrorix.app.core.network

/**
 * Desglose de un método de pago dentro del turno.
 * Cada campo de actividad es el total de movimientos en ese método.
 */
data class MetodoTurno(
    val slug:              String,
    val nombre:            String,
    val esEfectivo:        Boolean,
    val ventas:            Double,  // Abonos por ventas.
    val abonoCredito:      Double,  // Abonos de clientes a crédito.
    val anticipos:         Double,  // Anticipos.
    val devolucionCompra:  Double,  // Devoluciones de compra a proveedores.
    val compras:           Double,  // Pagos de compras a proveedores.
    val abonoProveedor:    Double,  // Abonos de compras a proveedores.
    val sistema:           Double,  // Monto en sistema para este slug.
) {
    /**
     * Hay actividad en el turno si al menos un tipo tiene monto.
     */
    val tieneActividad: Boolean
        get() = ventas != 0.0 || abonoCredito != 0.0 || anticipos != 0.0 ||
                devolucionCompra != 0.0 || compras != 0.0 || abonoProveedor != 0.0
}
