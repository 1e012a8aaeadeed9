/*
 * Holds reusable Compose content lambdas for titles, icons and button labels, each kept as a field
 * of one object so every caller shares the same lambda instance. Each lambda resolves its string
 * resource when it is composed, not when the field is created, so the text follows the current
 * configuration.
 */
package com.norrorix.app.feature.gastos

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.norrorix.app.R
import com.norrorix.app.ui.theme.FiushDanger

internal object ComposableSingletonsGastosScreenKt {
  /**
   * maxLines = 1 with Ellipsis keeps a long title on a single line and cuts it with an ellipsis.
   */
  internal val tituloGastos: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.gas_titulo), maxLines = 1, overflow =
        TextOverflow.Ellipsis)
  }

  /**
   * The auto-mirrored arrow flips direction in right-to-left layouts.
   */
  internal val iconoVolver: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
        stringResource(id = R.string.detalle_mesa_volver_aria))
  }

  /**
   * The RowScope receiver matches slot parameters typed as RowScope content; the body never uses
   * the scope.
   */
  internal val textoReintentar: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.comun_reintentar))
  }

  internal val textoSiEliminar: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_si_eliminar))
  }

  internal val textoNo: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_no))
  }

  internal val tituloEliminarGasto: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.gas_eliminar_titulo), fontWeight = FontWeight.Bold)
  }

  internal val textoRegistrarGasto: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_registrar), fontWeight = FontWeight.Bold)
  }

  internal val textoFiltrar: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_filtrar))
  }

  internal val textoQuitarFecha: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_quitar_fecha))
  }

  internal val textoCancelar: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.comun_cancelar))
  }

  /**
   * Icons.Default is the same icon set as Icons.Filled.
   */
  internal val iconoCerrar: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(id = R.string.reporte_venta_modal_cerrar))
  }

  /**
   * This is the only label colored with FiushDanger, shown in bold.
   */
  internal val textoEliminar: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.gas_eliminar), fontWeight = FontWeight.Bold, color = FiushDanger)
  }
}
