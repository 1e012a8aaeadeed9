package com.norrorix.app.feature.domicilios

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Each lambda is created once and shared, so recomposition reuses the same instance; the
 * suppression allows the underscore names.
 */
@Suppress("PropertyName")
internal object ComposableSingletonsDomiciliosScreenKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = { Text(text = "+ Nuevo domicilio", fontSize = 13.sp) }

  internal val lambda_2: @Composable LazyItemScope.() -> Unit = { TituloConDomiciliario() }

  internal val lambda_3: @Composable RowScope.() -> Unit = { Text("Reintentar") }

  internal val lambda_4: @Composable RowScope.() -> Unit = { Text("Nuevo domicilio") }

  internal val lambda_5: @Composable RowScope.() -> Unit = { Text("Reintentar") }
}
