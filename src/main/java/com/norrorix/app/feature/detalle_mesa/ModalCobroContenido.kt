/*
 * Renders the body of the charge dialog as one column: a header with the title and close button,
 * the client pill, the discount field, the payment and tip rows, a read-only totals summary and
 * two invoice buttons. Editable values come from estado, and every edit goes back through bound
 * references to estado's methods. montos only supplies the figures the summary prints. The caller
 * decides bloqueado; this code only shows the warning text and disables both invoice buttons when
 * it is set. FilaResumen lays out each label and amount pair of the summary.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre

/** Contenido del dialog de cobro. `bloqueado` muestra la alerta de saldo pendiente y deshabilita la precuenta. */
@Composable
internal fun ContenidoModalCobro(
    estado: EstadoModalCobro,
    montos: MontosCobro,
    bloqueado: Boolean,
    onCerrar: () -> Unit,
    onTocarFactura: (String) -> Unit,
) {
    // The sections are stacked in a fixed order, and the vertical gaps between them come only from
    // the Spacer and HorizontalDivider calls, not from an Arrangement.
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        // Header + cerrar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title is built by interpolation, so it reads "Cobrar " followed by estado.titulo
            // exactly as given. SpaceBetween pushes the close button to the far end of the row.
            Text(
                text = "Cobrar ${estado.titulo}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Both the text and the border of the close button use the danger color. Its label
            // comes from the textoBotonCerrar lambda, and clicking it only invokes onCerrar.
            OutlinedButton(
                onClick = onCerrar,
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FiushDanger),
                border = BorderStroke(1.dp, FiushDanger),
                modifier = Modifier.height(32.dp),
                content = textoBotonCerrar,
            )
        }

        Spacer(Modifier.height(6.dp))

        // Pill de estado
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = {
                Text(
                    text = estado.clienteNombre,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                )
            },
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

        Column {
            // Descuento general
            Text("Descuento general", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(3.dp))
            // The field shows descuentoTexto as raw text and passes each change to
            // editarDescuento. This composable does no parsing of the typed value itself.
            CampoNumerico(
                value = estado.descuentoTexto,
                onValueChange = estado::editarDescuento,
            )

            // Payments pass no onQuitar, so this section has no "Quitar" button. Per-row removal
            // is offered only while there are two or more payments, so the UI never removes the
            // last payment row.
            Spacer(Modifier.height(8.dp))

            // Pagos
            SeccionFilas(
                titulo = "Pagos",
                filas = estado.pagos,
                metodos = estado.metodos,
                onAgregar = estado::agregarPago,
                onEliminar = if (estado.pagos.size > 1) estado::quitarPago else null,
                onMontoChange = estado::editarMontoPago,
            )

            // Tips may be empty. The section's "Quitar" button runs quitarTodaPropina and clears
            // every tip at once. Per-row removal is offered only with two or more tips, so a
            // single tip can be dropped only through that button.
            Spacer(Modifier.height(6.dp))

            // Propinas
            SeccionFilas(
                titulo = "Propina",
                filas = estado.propinas,
                metodos = estado.metodos,
                onAgregar = estado::agregarPropina,
                onQuitar = if (estado.propinas.isNotEmpty()) estado::quitarTodaPropina else null,
                onEliminar = if (estado.propinas.size > 1) estado::quitarPropina else null,
                onMontoChange = estado::editarMontoPropina,
            )

            // This divider separates the editable rows from the summary. Everything below it only
            // reads montos and never writes to estado.
            Spacer(Modifier.height(6.dp))
            HorizontalDivider()
            Spacer(Modifier.height(4.dp))

            // Resumen
            FilaResumen("Subtotal", formatoMonedaCobro(montos.subtotal), fila = true)
            // The subtotal, discount and tip rows always show, even when the amount is zero. Only
            // the credit row below is conditional.
            FilaResumen("Descuento", formatoMonedaCobro(montos.descuento), fila = true)
            FilaResumen("Propina", formatoMonedaCobro(montos.propina), fila = true)
            // The test is strictly positive, so a saldoAplicado of 0.0 or any negative value hides
            // the Saldo a favor row entirely.
            if (montos.saldoAplicado > 0.0) {
                FilaResumen("Saldo a favor", formatoMonedaCobro(montos.saldoAplicado), fila = true)
            }
            // The headline total and the base-currency line below both come from
            // montos.totalACobrar.
            FilaResumen("Total a pagar", formatoMonedaCobro(montos.totalACobrar), resaltar = true)
            // Moneda.convierte() is checked on each composition, so the extra line appears only
            // while it returns true. This line converts the total with aBase and formats it with
            // formatearEnBase instead of formatoMonedaCobro.
            if (Moneda.convierte()) {
                // Equivalente del total en la moneda base; solo con conversión activa.
                FilaResumen(
                    etiqueta = "En ${Moneda.codigoBase()}",
                    valor = Moneda.formatearEnBase(Moneda.aBase(montos.totalACobrar)),
                    fila = true,
                )
            }
            // A zero or negative balance counts as closed. For example, balance -2.5 labels the
            // row Devuelta and shows 2.5 in FiushMesaLibre. Balance 3.0 labels it Faltante and
            // shows 3.0 in FiushDanger. Balance 0.0 shows Devuelta with a zero amount.
            val cerrado = montos.balance <= 0.0
            // abs removes the sign, so both cases print a positive amount and the label and color
            // carry the direction.
            FilaResumen(
                etiqueta = if (cerrado) "Devuelta" else "Faltante",
                valor = formatoMonedaCobro(kotlin.math.abs(montos.balance)),
                resaltar = true,
                color = if (cerrado) FiushMesaLibre else FiushDanger,
            )
        }

        // Alerta de bloqueo (consumidor final con saldo pendiente)
        if (bloqueado) {
            // This message is shown only while bloqueado is true. It only informs the user; the
            // enabled flags on the buttons below are what block the action.
            Text(
                text = "Consumidor final no puede quedar con saldo pendiente.",
                fontSize = 11.sp,
                color = FiushDanger,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        // These 8 dp separate the summary, or the warning when it is shown, from the action row.
        Spacer(Modifier.height(8.dp))

        // Acciones: un botón por tipo de factura; deshabilitados mientras el cobro está bloqueado.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This button passes the literal key "pos" to onTocarFactura, so the caller has to
            // match that exact string.
            OutlinedButton(
                onClick = { onTocarFactura("pos") },
                enabled = !bloqueado,
                modifier = Modifier.weight(1f).height(46.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                content = textoBotonFacturaPos,
            )
            // This filled button passes "electronica". Both buttons use weight 1f, so they split
            // the row width equally at a fixed 46 dp height.
            Button(
                onClick = { onTocarFactura("electronica") },
                enabled = !bloqueado,
                modifier = Modifier.weight(1f).height(46.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                content = textoBotonFacturaElectronica,
            )
        }
    }
}

// ── Fila de resumen ──────────────────────────────────────────────────────────
@Composable
private fun FilaResumen(
    etiqueta: String,
    valor: String,
    resaltar: Boolean = false,
    fila: Boolean = false,
    color: Color? = null,
) {
    // SpaceBetween places the label at the start and the value at the end of a full-width row,
    // with 1 dp of vertical padding per line.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label is the weighted child, so Row measures the value first and gives the label the
        // width that is left.
        Text(
            text = etiqueta,
            fontSize = 10.sp,
            fontWeight = if (resaltar) FontWeight.ExtraBold else FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f).fillMaxWidth(0.5f),
        )
        // resaltar takes priority, then fila, otherwise Normal. For example, the total row passes
        // resaltar=true and gets ExtraBold, while the subtotal row passes only fila=true and gets
        // Bold. color replaces the default onSurface on the value only, never on the label.
        Text(
            text = valor,
            fontSize = 10.sp,
            fontWeight = if (resaltar) FontWeight.ExtraBold else if (fila) FontWeight.Bold else FontWeight.Normal,
            color = color ?: MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.wrapContentWidth(Alignment.End).fillMaxWidth(0.5f),
        )
    }
}
