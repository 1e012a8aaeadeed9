package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norrorix.app.core.network.MovimientoArticulo

/** Modal con el detalle del movimiento. */
@Composable
private fun Detalle(
    articulo: MovimientoArticulo,
    onCerrar: () -> Unit,
) {
    // Zero counts as an outflow, so the "Cant. salida" row shows it and "Cant. entrada" shows the
    // dash.
    val entra = articulo.cantidad > 0

    // Turning off the platform default width lets the 0.92 width fraction below take effect.
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 6.dp,
        ) {
            // The scroll keeps every row and the close button reachable when the dialog is taller
            // than the screen. Padding is applied after the scroll, so it scrolls with the
            // content.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                DatoDetalle("Fecha", fmtFecha1(articulo.fechaMovimiento))
                DatoDetalle("Hora", horaHHmm(articulo.fechaMovimiento))
                DatoDetalle("SKU", articulo.codigoSku)
                DatoDetalle("Código de barras", articulo.codigoBarras)
                DatoDetalle("Descripción", articulo.nombre)
                DatoDetalle("Tipo", articulo.tipo)
                DatoDetalle("Movimiento", "#${articulo.idMovimiento}")
                DatoDetalle(
                    etiqueta = "Cant. entrada",
                    valor = if (entra) cant(articulo.cantidad) else "—",
                    color = if (entra) Color(0xFF16A34A) else Color(0xFF94A3B8),
                    negrita = true,
                )
                // The quantity is negated so an outflow appears unsigned, e.g. a cantidad of -3
                // passes 3 to cant.
                DatoDetalle(
                    etiqueta = "Cant. salida",
                    valor = if (!entra) cant(-articulo.cantidad) else "—",
                    color = if (!entra) Color(0xFFDC2626) else Color(0xFF94A3B8),
                    negrita = true,
                )
                DatoDetalle("Saldo final", cant(articulo.stockResultante))
                // A missing cost shows the dash, yet stays green and bold.
                DatoDetalle(
                    etiqueta = "P. costo",
                    valor = articulo.precioCosto?.let { "$" + dinero(it) } ?: "—",
                    color = Color(0xFF16A34A),
                    negrita = true,
                )

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onCerrar) { Text("Cerrar") }
                }
            }
        }
    }
}

@Composable
private fun DatoDetalle(
    etiqueta: String,
    valor: String,
    color: Color = Color.Unspecified,
    negrita: Boolean = false,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Only the label has weight, so the value keeps its natural width and a long label wraps
        // instead.
        Text(
            text = etiqueta,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 13.sp,
        )
        // Without negrita the value is still SemiBold, never normal weight.
        Text(
            text = valor,
            color = color,
            fontSize = 13.sp,
            fontWeight = if (negrita) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}
