package com.norrorix.app.feature.detalle_cuenta

// Mínimo de caracteres para buscar (general y de clientes).
private const val LARGO_MINIMO_BUSQUEDA = 3
private const val LARGO_MINIMO_BUSQUEDA_CLIENTE = 2

// Reintentos al confirmar un cobro; la espera crece 2 s por intento, hasta 20 s.
private const val REINTENTOS_COBRO = 6
/**
 * Attempt 3 waits 6000 ms; from attempt 10 on it stays at 20000 ms.
 */
internal fun esperaReintentoMs(intento: Int): Long = minOf(20_000L, 2_000L * intento)
