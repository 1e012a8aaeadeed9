package com.norrorix.app.feature.detalle_mesa

/**
 * At 2 s per attempt, attempt 6 waits 12 s, below the 20 s cap.
 */
private const val REINTENTOS_COBRO: Int = 6

// Espera entre reintentos: 2 s por intento, con tope de 20 s.
private fun esperaReintentoMs(intento: Int): Long = (2000L * intento).coerceAtMost(20000L)

// A partir de cuántos caracteres se busca en el buscador del catálogo.
private const val LARGO_MINIMO_BUSQUEDA: Int = 3

// El buscador de cliente arranca con 2 letras.
private const val LARGO_MINIMO_BUSQUEDA_CLIENTE: Int = 2
