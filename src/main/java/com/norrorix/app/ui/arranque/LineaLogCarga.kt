package com.norrorix.app.ui.arranque

/**
 * Línea del log de carga: texto ya compuesto y su [estado] visual.
 */
data class LineaLogCarga(
  val texto: String,
  val estado: EstadoPaso = EstadoPaso.EN_CURSO,
)
