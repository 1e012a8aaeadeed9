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
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        // Header + cerrar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Cobrar ${estado.titulo}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // The close action is styled in the danger color at a fixed 32dp height. This keeps
            // the header row compact beside the title.
            OutlinedButton(
                onClick = onCerrar,
                shape = RoundedCornerShape(6.dp),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = FiushDanger),
                border = BorderStroke(1.dp, FiushDanger),
                modifier = Modifier.height(32.dp),
                content = { Text("Cerrar", fontSize = 11.sp, fontWeight = FontWeight.Bold) },
            )
        }

        Spacer(Modifier.height(6.dp))

        // Pill de estado
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            content = {
                Text(
                    text = estado.tituloEstado,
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
            // The filter accepts empty text and more than one '.', so actualizarDescuento can
            // receive "", "1." or "1.2.3". An edit with any other character is dropped and the
            // field keeps its previous text.
            CampoNumerico(
                valor = estado.descuentoTexto,
                onChange = estado::actualizarDescuento,
            )

            // Payments pass no onRemover, so this section has no "Quitar" button. Per-row removal
            // is offered only while there are two or more payments, so the UI never removes the
            // last payment row.
            Spacer(Modifier.height(8.dp))

            // Pagos
            SeccionFilas(
                titulo = "Pagos",
                items = estado.pagos,
                metodos = estado.metodos,
                onAgregar = estado::agregarPago,
                onQuitar = if (estado.pagos.size > 1) estado::quitarPago else null,
                onActualizar = estado::actualizarPago,
            )

            // Tips may be empty. The section's "Quitar" button runs limpiarPropinas and clears
            // every tip at once. Per-row removal is offered only with two or more tips, so a
            // single tip can be dropped only through that button.
            Spacer(Modifier.height(6.dp))

            // Propinas
            SeccionFilas(
                titulo = "Propina",
                items = estado.propinas,
                metodos = estado.metodos,
                onAgregar = estado::agregarPropina,
                onRemover = if (estado.propinas.isNotEmpty()) estado::limpiarPropinas else null,
                onQuitar = if (estado.propinas.size > 1) estado::quitarPropina else null,
                onActualizar = estado::actualizarPropina,
            )

            Spacer(Modifier.height(6.dp))
            HorizontalDivider()
            Spacer(Modifier.height(4.dp))

            // Resumen
            FilaResumen("Subtotal", formatoMonedaCobro(montos.subtotal), fila = true)
            FilaResumen("Descuento", formatoMonedaCobro(montos.descuento), fila = true)
            FilaResumen("Propina", formatoMonedaCobro(montos.propina), fila = true)
            // The row appears only for a positive applied balance. Zero or negative values are
            // left out of the summary.
            if (montos.saldoAplicado > 0.0) {
                FilaResumen("Saldo a favor", formatoMonedaCobro(montos.saldoAplicado), fila = true)
            }
            // The headline total and the base-currency line below come from different fields: this
            // one uses montos.pagado, the conversion uses montos.totalACobrar.
            FilaResumen("Total a pagar", formatoMonedaCobro(montos.pagado), resaltar = true)
            if (Moneda.convierte()) {
                // Equivalente del total en la moneda base; solo con conversión activa.
                FilaResumen(
                    etiqueta = "En ${Moneda.codigoBase()}",
                    valor = Moneda.formatearEnBase(Moneda.aBase(montos.totalACobrar)),
                    fila = true,
                )
            }
            // Zero balance counts as settled, so it shows "Devuelta" 0 in the settled color. The
            // value is the absolute balance: a balance of -50 shows "Devuelta" 50, and 20 shows
            // "Faltante" 20.
            val cerrado = montos.balance <= 0.0
            FilaResumen(
                etiqueta = if (cerrado) "Devuelta" else "Faltante",
                valor = formatoMonedaCobro(kotlin.math.abs(montos.balance)),
                resaltar = true,
                color = if (cerrado) FiushMesaLibre else FiushDanger,
            )
        }

        // Alerta de bloqueo (consumidor final con saldo pendiente)
        if (bloqueado) {
            Text(
                text = "Consumidor final no puede quedar con saldo pendiente.",
                fontSize = 11.sp,
                color = FiushDanger,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        Spacer(Modifier.height(8.dp))

        // Acciones: precuenta + cobrar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Precuenta: deshabilitada mientras el cobro está bloqueado.
            OutlinedButton(
                onClick = { onTocarFactura("precuenta") },
                enabled = !bloqueado,
                modifier = Modifier.weight(1f).height(46.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                content = { Text("Imprimir\nPrecuenta", textAlign = TextAlign.Center, fontWeight = FontWeight.Bold) },
            )

            // Cobrar: siempre deshabilitado.
            Button(
                onClick = {},
                enabled = false,
                modifier = Modifier.weight(1f).height(46.dp),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
                content = { Text("Cobrar e\nimprimir", textAlign = TextAlign.Center, fontWeight = FontWeight.ExtraBold) },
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
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The label takes the remaining width through weight(1f). The value on the right sizes to
        // its own text, pushed to the end by SpaceBetween.
        Text(
            text = etiqueta,
            fontSize = 10.sp,
            fontWeight = if (resaltar) FontWeight.ExtraBold else FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f).fillMaxWidth(0.5f),
        )
        // A highlighted row is always ExtraBold. Otherwise `fila` picks Bold over Normal, and
        // `color` falls back to onSurface when null.
        Text(
            text = valor,
            fontSize = 10.sp,
            fontWeight = if (resaltar) FontWeight.ExtraBold else if (fila) FontWeight.Bold else FontWeight.Normal,
            color = color ?: MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.wrapContentWidth(Alignment.End).fillMaxWidth(0.5f),
        )
    }
}

// ── Sección de filas de pago / propina (agregar/quitar + actualizar) ─────────
@Composable
fun SeccionFilas(
    titulo: String,
    items: List<FilaCobro>,
    metodos: List<MetodoPagoEmpresa>,
    onAgregar: () -> Unit,
    onRemover: (() -> Unit)? = null,
    onQuitar: ((Int) -> Unit)?,
    onActualizar: (Int, FilaCobro) -> Unit,
) {
    Column {
        // Etiqueta de sección.
        Text(
            text = titulo,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // Una fila vertical por cada pago/propina (solo si hay al menos una).
        if (items.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each row's callbacks capture its index in the current list. After a row is
                // removed, recomposition rebuilds the rows, so later rows get their new positions.
                items.forEachIndexed { index, item ->
                    FilaCobroCompacta(
                        model = item,
                        metodos = metodos,
                        onCambio = { nueva -> onActualizar(index, nueva) },
                        onRemover = onQuitar?.let { quitar -> { quitar(index) } },
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
        } else {
            // Both branches leave 4dp above the buttons. With rows present another 6dp follows the
            // list.
            Spacer(Modifier.height(4.dp))
        }

        // CTA "Agregar" bajo la lista; "Quitar" solo cuando la sección lo permite.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(
                onClick = onAgregar,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                modifier = Modifier.height(28.dp),
                content = { Text("Agregar pago / propina", fontSize = 10.sp, fontWeight = FontWeight.Bold) },
            )
            // This button acts on the whole section through onRemover. It is separate from the
            // per-row removal passed as onQuitar.
            if (onRemover != null) {
                OutlinedButton(
                    onClick = onRemover,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    modifier = Modifier.height(28.dp),
                    content = { Text("Quitar", fontSize = 10.sp, fontWeight = FontWeight.Bold) },
                )
            }
        }
    }
}

// ── Input numérico simple (descuento) ────────────────────────────────────────
@Composable
fun CampoNumerico(
    valor: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Solo acepta dígitos y punto decimal.
    OutlinedTextField(
        value = valor,
        onValueChange = { if (it.all { c -> c.isDigit() || c == '.' }) onChange(it) },
        singleLine = true,
        shape = RoundedCornerShape(6.dp),
        placeholder = { Text("0", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        modifier = modifier.fillMaxWidth(),
    )
}
