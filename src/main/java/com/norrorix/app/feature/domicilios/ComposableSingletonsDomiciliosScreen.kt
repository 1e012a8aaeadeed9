/*
 * Holds five composable lambdas. Four of them render a fixed Spanish label as Text in a RowScope,
 * and one renders TituloConDomiciliario in a LazyItemScope.
 */
package com.norrorix.app.feature.domicilios

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda is created once and shared, so recomposition reuses the same instance.
 */
internal object ComposableSingletonsDomiciliosScreenKt {
  internal val textoNuevoDomicilio: @Composable RowScope.() -> Unit = { Text(text = "+ Nuevo domicilio", fontSize = 13.sp) }

  internal val tituloConDomiciliario: @Composable LazyItemScope.() -> Unit = { TituloConDomiciliario() }

  /**
   * Shows the same text as textoReintentarEstadoError, but is kept as a separate instance.
   */
  internal val textoReintentarFranja: @Composable RowScope.() -> Unit = { Text("Reintentar") }

  internal val textoNuevoDomicilioVacio: @Composable RowScope.() -> Unit = { Text("Nuevo domicilio") }

  internal val textoReintentarEstadoError: @Composable RowScope.() -> Unit = { Text("Reintentar") }
}
