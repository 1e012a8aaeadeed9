package com.norrorix.app.feature.registro_negocio

/** Pasos del wizard de registro. */
enum class PasoRegistro { NEGOCIO, UBICACION, CUENTA }
