package com.norrorix.app.feature.detalle_domicilio

/** Espera del debounce de los datos de cabecera. */
private const val ESPERA_DEBOUNCE_CABECERA_MS = 700L

/** Largo mínimo del texto para buscar clientes. */
private const val LARGO_MINIMO_BUSQUEDA_CLIENTE = 2

/** Largo mínimo del texto para buscar. */
private const val LARGO_MINIMO_BUSQUEDA = 3
