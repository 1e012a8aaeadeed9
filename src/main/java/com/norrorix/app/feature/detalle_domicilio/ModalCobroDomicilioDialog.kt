/*
 * Renders the home-delivery payment modal in Compose, reading and editing everything through an
 * EstadoModalCobroDomicilio. The dialog computes the amounts with estado.montos() and passes them
 * to the content, which shows the discount, the article payment rows, the optional delivery-fee
 * payment rows, a summary and the Cobrar button. Amount edits and adding or removing rows go back
 * to the state through its methods, while choosing a payment method writes straight into the
 * FilaMonto of that row. When the state holds a pending invoice type, a second dialog asks whether
 * to print it and reports the answer through onResolverImprimir.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.feature.detalle_mesa.FilaMonto
import com.norrorix.app.feature.detalle_mesa.SelectorMonedaFila

/** Alto de cada fila de pago (selector de método y campo de monto). */
private val ALTO_FILA_PAGO = 46.dp

/**
 * Every summary amount is formatted through here, so changing this changes all of the summary
 * figures at once.
 */
internal fun formatoMonedaCobro(valor: Double): String = Moneda.formatearDestino(valor)

/**
 * Cobro de domicilio. Si hay una factura pendiente de imprimir, aparece el diálogo
 * “¿Imprimir factura?”.
 */
@Composable
fun ModalCobroDomicilioDialog(
    estado: EstadoModalCobroDomicilio,
    onCerrar: () -> Unit,
    onTocarFactura: (String) -> Unit,
    /** Respuesta al diálogo “Imprimir factura”. */
    onResolverImprimir: (imprimir: Boolean) -> Unit,
) {
    // Computed once per composition of the dialog and handed down, so all summary rows are read
    // from the same MontosCobroDomicilio.
    val m = estado.montos()
    // With the platform default width turned off, the Surface below can take 95% of the window
    // width instead of the platform's standard dialog width.
    Dialog(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            ModalCobroDomicilioContenido(estado, onCerrar, m, onTocarFactura)
        }
    }

    // ¿Imprimir factura?
    estado.tipoFacturaPendienteDeImprimir?.let {
        // This dialog is drawn alongside the main one while tipoFacturaPendienteDeImprimir is
        // non-null. Dismissing it from outside clears that field directly without calling
        // onResolverImprimir. The two buttons only call the callback and leave any clearing to its
        // receiver.
        AlertDialog(
            onDismissRequest = { estado.tipoFacturaPendienteDeImprimir = null },
            confirmButton = { TextButton(onClick = { onResolverImprimir(true) }) { Text("Imprimir esta factura") } },
            dismissButton = { TextButton(onClick = { onResolverImprimir(false) }) { Text("No, continuar") } },
            title = { Text("Imprimir factura") },
            text = { Text("Imprimiendo desde acá no se imprimirán las órdenes de venta (se imprimen al registrar la salida). Las podés reimprimir desde Domicilios.") },
        )
    }
}

/**
 * Contenido del modal: descuento, pagos de los artículos, pagos de la tarifa del domicilio,
 * resumen de [m] y el botón que elige la factura.
 */
@Composable
private fun ModalCobroDomicilioContenido(
    estado: EstadoModalCobroDomicilio,
    onCerrar: () -> Unit,
    m: MontosCobroDomicilio,
    onTocarFactura: (String) -> Unit,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and the red Cerrar button sit at opposite ends of the row. Cerrar calls
            // the same onCerrar as dismissing the dialog.
            Text("Cobrar domicilio #${estado.numeroDomicilio}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedButton(
                onClick = onCerrar,
                modifier = Modifier.height(32.dp),
                border = BorderStroke(1.dp, Color(0xFFE53935)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            ) { Text("Cerrar", color = Color(0xFFE53935), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        Text(estado.clienteNombre, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        HorizontalDivider(Modifier.padding(vertical = 6.dp))

        Text("Descuento", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Raw text is passed to editarDescuento with no filtering here, so any parsing or
        // validation happens in the state.
        CampoNumerico(estado.descuentoTexto, estado::editarDescuento)
        Spacer(Modifier.height(8.dp))

        // Pagos de los artículos; la primera fila no se quita.
        Text("Pagos de los artículos", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Only index 0 gets a null onEliminar and so no remove icon. This keeps at least one
        // article payment row on screen as long as the state starts with one.
        estado.pagos.forEachIndexed { i, fila ->
            FilaMontoEditable(
                monto = fila,
                metodos = estado.metodos,
                onEliminar = if (i > 0) ({ estado.quitarPago(fila) }) else null,
                onMontoChange = { estado.editarMontoPago(fila, it) },
            )
        }
        TextButton(onClick = estado::agregarPago) { Text("+ Agregar pago", fontSize = 12.sp) }

        // Pagos de la tarifa: solo si el domicilio tiene tarifa.
        if (estado.tarifa > 0) {
            // This section appears only when estado.tarifa is greater than zero. Unlike the
            // article rows, every delivery row has a remove icon, so this list can be left empty.
            Text("Pago del domicilio", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            estado.pagosDomicilio.forEach { fila ->
                FilaMontoEditable(
                    monto = fila,
                    metodos = estado.metodos,
                    onEliminar = { estado.quitarPagoDomicilio(fila) },
                    onMontoChange = { estado.editarMontoPagoDomicilio(fila, it) },
                )
            }
            TextButton(onClick = estado::agregarPagoDomicilio) { Text("+ Agregar pago del domicilio", fontSize = 12.sp) }
        }

        HorizontalDivider(Modifier.padding(vertical = 6.dp))
        // The summary rows show the fields of m as they are, and each is formatted with
        // formatoMonedaCobro.
        FilaResumen("Productos", formatoMonedaCobro(m.subtotalArticulos), compacto = true)
        FilaResumen("Descuento", formatoMonedaCobro(m.descuento), compacto = true)
        FilaResumen("Domicilio", formatoMonedaCobro(m.domicilioCobrado), compacto = true)
        FilaResumen("Total a cobrar", formatoMonedaCobro(m.totalACobrar), destacado = true)
        FilaResumen("Pagado", formatoMonedaCobro(m.pagado), compacto = true)
        // faltaCobrar selects which row closes the summary. When it is true, balance is shown in
        // red as Faltante. Otherwise vuelto is shown as Devuelta, in the default colour.
        if (m.faltaCobrar) {
            FilaResumen("Faltante", formatoMonedaCobro(m.balance), destacado = true, color = Color(0xFFE53935))
        } else {
            FilaResumen("Devuelta", formatoMonedaCobro(m.vuelto), destacado = true)
        }

        Spacer(Modifier.height(10.dp))
        // The button always passes "pos" as the invoice type. It is disabled while estado.enviando
        // is true, so it cannot fire the callback again during that time.
        Button(
            onClick = { onTocarFactura("pos") },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !estado.enviando,
        ) { Text("Cobrar", fontWeight = FontWeight.ExtraBold) }
    }
}

/**
 * compacto sets 13sp text with 1dp vertical padding, otherwise 15sp with 3dp. destacado only makes
 * the text bold. For example, "Total a cobrar" is destacado but not compacto, so it is drawn at
 * 15sp bold. A non-null color overrides onSurface for both texts.
 */
@Composable
private fun FilaResumen(etiqueta: String, valor: String, destacado: Boolean = false, compacto: Boolean = false, color: Color? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (compacto) 1.dp else 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        val tam = if (compacto) 13.sp else 15.sp
        val peso = if (destacado) FontWeight.Bold else FontWeight.Normal
        val c = color ?: MaterialTheme.colorScheme.onSurface
        Text(etiqueta, fontSize = tam, fontWeight = peso, color = c)
        Text(valor, fontSize = tam, fontWeight = peso, color = c)
    }
}

/**
 * This is a bordered single-line field with the same height as the method selector, so both line
 * up within a payment row. The keyboard is Decimal when Moneda.decimales() is greater than zero
 * and Number otherwise. It only sets the keyboard type, so pasted or typed non-numeric text still
 * reaches onValueChange.
 */
@Composable
internal fun CampoNumerico(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth().height(ALTO_FILA_PAGO)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            readOnly = false,
            keyboardOptions = KeyboardOptions(keyboardType = if (Moneda.decimales() > 0) KeyboardType.Decimal else KeyboardType.Number),
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The grey "0" is drawn only when value is empty. It is placed before inner(),
                    // so the cursor and the typed text are drawn over it.
                    if (value.isEmpty()) Text("0", fontSize = 14.sp, color = MaterialTheme.colorScheme.secondary)
                    inner()
                }
            },
        )
    }
}

/**
 * One payment row: method selector, optional currency selector, amount field and optional remove
 * icon. The method is written directly into monto.metodo, while the amount goes through
 * onMontoChange so the caller decides which state method handles it. The selector and the field
 * each have weight 1f, so they split whatever width the other controls leave.
 */
@Composable
internal fun FilaMontoEditable(
    monto: FilaMonto,
    metodos: List<MetodoPago>,
    onEliminar: (() -> Unit)?,
    onMontoChange: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Primero el selector de método, luego el monto.
        SelectorMetodo(
            seleccionado = monto.metodo,
            metodos = metodos,
            onSeleccionar = { monto.metodo = it },
            modifier = Modifier.weight(1f),
        )
        // El selector de moneda solo aparece si hay conversión de moneda.
        if (Moneda.convierte()) {
            // This control appears only when Moneda.convierte() is true. It receives the whole
            // row.
            SelectorMonedaFila(monto)
        }
        // The field shows monto.montoTexto, so what the user types appears only after the caller
        // updates that text.
        CampoNumerico(monto.montoTexto, onMontoChange, Modifier.weight(1f))
        if (onEliminar != null) {
            // This icon exists only when the caller provides onEliminar, which is how the first
            // article row stays non-removable.
            IconButton(onClick = onEliminar, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, null, tint = Color(0xFFE53935), modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * Selector de método de pago. Muestra el nombre del método elegido o, si no está en la lista, su slug.
 */
@Composable
private fun SelectorMetodo(seleccionado: String, metodos: List<MetodoPago>, onSeleccionar: (String) -> Unit, modifier: Modifier = Modifier) {
    // The open flag is remembered separately by each selector, so opening one row's menu does not
    // affect the others.
    var abierto by remember { mutableStateOf(false) }
    // The slug is matched against the list. If no method has that slug, the raw slug is shown
    // instead; for example, a row holding "x" with no such method displays "x".
    val nombre = metodos.firstOrNull { it.slug == seleccionado }?.nombre ?: seleccionado
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Un toque en la fila abre el desplegable.
        Surface(
            onClick = { abierto = true },
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth().height(ALTO_FILA_PAGO),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Box(Modifier.fillMaxWidth().height(ALTO_FILA_PAGO).padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                Text(nombre, fontSize = 14.sp, maxLines = 1)
            }
        }
        // The menu is anchored to the enclosing Box. Picking an entry passes that method's slug,
        // not its name, to onSeleccionar and then closes the menu.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            metodos.forEach { m ->
                DropdownMenuItem(
                    text = { Text(m.nombre) },
                    onClick = { onSeleccionar(m.slug); abierto = false },
                )
            }
        }
    }
}
