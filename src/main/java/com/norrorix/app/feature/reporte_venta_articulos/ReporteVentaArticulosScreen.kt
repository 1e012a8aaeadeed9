package com.norrorix.app.feature.reporte_venta_articulos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.norrorix.app.R
import com.norrorix.app.core.network.ArticuloVendido
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushNaranja

/**
 * Detalle de un artículo vendido: nombre, botón ⋯ para cerrar, edición opcional y desglose de importes.
 */
@Composable
private fun DetalleArticulo(
    vendido: ArticuloVendido,
    onEditar: (Int) -> Unit,
    onCerrar: () -> Unit,
) {
    // Tapping outside or pressing back calls the same onCerrar as the ⋯ button, so every way of
    // leaving the dialog goes through one callback.
    Dialog(onDismissRequest = onCerrar) {
        Surface {
            Column(Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        vendido.nombre,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        // ⋯ siempre visible: si el nombre es largo se corta con "…"
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The ⋯ icon closes the detail rather than opening a menu; its content
                    // description says so for screen readers.
                    IconButton(
                        onClick = onCerrar,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "Cerrar detalle",
                            modifier = Modifier.size(20.dp),
                        )
                    }
                }

                // Aviso cuando la línea no tiene id de artículo.
                if (vendido.articuloId == null) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = fiushNaranja.copy(alpha = 0.2f),
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        Text(
                            "✓ Eliminado del catálogo",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = fiushNaranja,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }

                // Editar artículo: solo si el id es numérico y el rol puede actualizar.
                val idEditable = vendido.articuloId?.toIntOrNull()
                // The permission is read on every recomposition, so the button appears or
                // disappears with the current role without reopening the dialog.
                if (idEditable != null && Permisos.puede("articulos_actualizar")) {
                    // The button passes the parsed Int to onEditar, not the raw id string.
                    OutlinedButton(
                        onClick = { onEditar(idEditable) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp),
                    ) {
                        Text("✏ Editar artículo", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Column(modifier = Modifier.padding(top = 8.dp)) {
                    // Red is used only when the cost is known; with an unknown cost the profit and
                    // margin rows show "—", so a negative placeholder value never turns them red.
                    val ganaRojo = vendido.costoConocido && vendido.ganancia < 0
                    // A known id is shown with a "#" prefix, so "15" becomes "#15"; a null id
                    // shows "—".
                    DatoDetalle(stringResource(R.string.venta_art_det_id), vendido.articuloId?.let { "#$it" } ?: "—", Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_registros), formatoNumero(vendido.registros), Color.Unspecified, false, false)
                    DatoDetalle(stringResource(R.string.venta_art_total_cantidad), formatoNumero(vendido.cantidad), Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_precio), formatoMoneda(precioPromedio(vendido)), Color.Unspecified, false, false)
                    Text(
                        stringResource(R.string.venta_art_det_precio_ayuda),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
                    )
                    DatoDetalle(stringResource(R.string.venta_art_det_neto), formatoMoneda(vendido.subtotalSinIva), Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_det_iva), formatoMoneda(vendido.valorIva), Color.Unspecified, false, false)
                    DatoDetalle(stringResource(R.string.venta_art_col_vendido), formatoMoneda(vendido.totalVendido), MaterialTheme.colorScheme.primary, true, true)
                    // Cost, profit and margin all depend on costoConocido; when it is false, each
                    // shows "—" instead of a number computed from a missing cost.
                    DatoDetalle(stringResource(R.string.venta_art_total_costo), if (vendido.costoConocido) formatoMoneda(vendido.costoTotal) else "—", Color.Unspecified, false, true)
                    DatoDetalle(stringResource(R.string.venta_art_col_ganancia), if (vendido.costoConocido) formatoMoneda(vendido.ganancia) else "—", if (ganaRojo) fiushDanger else Color.Unspecified, true, false)
                    // The margin is printed with formatoNumero plus a literal "%", so a margenPct
                    // of 12.5 is shown as the formatted number followed by "%".
                    DatoDetalle(stringResource(R.string.venta_art_total_margen), if (vendido.costoConocido) "${formatoNumero(vendido.margenPct)}%" else "—", if (ganaRojo) fiushDanger else Color.Unspecified, false, true)

                    // Nota tenue si el artículo no tiene costo en catálogo.
                    if (!vendido.costoConocido) {
                        Text(
                            stringResource(R.string.venta_art_ayuda_sin_catalogo),
                            fontSize = 10.sp,
                            color = MaterialTheme.colorScheme.secondary,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

@Composable
private fun Filtros(desde: String) {
    // Starts as false and is kept across recompositions by remember; it resets to false when
    // Filtros leaves the composition.
    var mostrandoDesde by remember { mutableStateOf(false) }
    Surface {
        Column {
            TextButton(onClick = { mostrandoDesde = true }) {
                Text(desde)
            }
        }
    }
}
