/*
 * Holds a string resource label, its step state and optional arguments, which are empty by
 * default.
 */
package com.norrorix.app.ui.arranque

import androidx.annotation.StringRes

data class LineaArranque(
  @StringRes
  val etiqueta: Int,
  val estado: EstadoPaso,
  val argumentos: List<Any> = emptyList(),
)
