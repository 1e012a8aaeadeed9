/*
 * Renders the payment-collection dialog for a table, with a separate print-confirmation alert that
 * appears while estado.tipoFacturaPendienteDeImprimir is not null. The dialog body comes from
 * ContenidoModalCobro; the composables below build the summary lines and the editable payment rows
 * it can use. Rows are FilaMonto objects that are partly edited in place: the method selector
 * assigns fila.metodo and the currency selector calls fila.cambiarMoneda, while amount text goes
 * back through the onMontoChange callback. Every row element shares the ALTO_FILA_PAGO height so
 * selectors and the amount field line up.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoPago

// Alto común de los elementos de una fila de pago.
private val ALTO_FILA_PAGO: Dp = 46.dp

// Formato de visualizacion en la moneda de destino.
internal fun formatoMonedaCobro(valor: Double): String = Moneda.formatearDestino(valor)

/**
 * Works out montos and the lock flag on each composition and passes both down, so the content
 * always sees the same figures. onCerrar and onTocarFactura go to the content, and
 * onResolverImprimir is used only by the print alert.
 */
@Composable
fun ModalCobroDialog(
    estado: EstadoModalCobro,
    onCerrar: () -> Unit,
    onTocarFactura: (tipoFactura: String) -> Unit,
    onResolverImprimir: (imprimir: Boolean) -> Unit,
) {
    val montos = estado.montos()
    // Trimming and ignoreCase make "  CONSUMIDOR FINAL " match as well; any other name, including
    // an empty one, does not.
    val esConsumidorFinal = estado.clienteNombre.trim().equals("Consumidor final", ignoreCase = true)
    // Con consumidor final y saldo pendiente el cobro queda bloqueado.
    val cobroBloqueado = esConsumidorFinal && montos.faltaCobrar

    // usePlatformDefaultWidth = false lets the surface take 95% of the window width instead of the
    // platform's narrower default dialog width. Dismissing the dialog calls onCerrar.
    Dialog(onDismissRequest = onCerrar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .padding(vertical = 16.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            ContenidoModalCobro(estado, montos, cobroBloqueado, onCerrar, onTocarFactura)
        }
    }

    // Popup de imprimir factura.
    if (estado.tipoFacturaPendienteDeImprimir != null) {
        // The alert is composed after the Dialog rather than inside it, so it shows on top while
        // the charge dialog stays open. Back or an outside tap clears the pending type here
        // without calling onResolverImprimir; both buttons only call the callback and do not clear
        // it themselves.
        AlertDialog(
            onDismissRequest = { estado.tipoFacturaPendienteDeImprimir = null },
            confirmButton = {
                TextButton(onClick = { onResolverImprimir(true) }) { Text("Imprimir") }
            },
            dismissButton = {
                TextButton(onClick = { onResolverImprimir(false) }) { Text("No imprimir") }
            },
            title = { Text("Imprimir factura") },
            text = { Text("¿Desea imprimir la factura?") },
        )
    }
}

/**
 * Places the label on the left and the value on the right. compacto reduces the padding from 3 to
 * 1 dp and the font from 15 to 13 sp, destacado bolds both texts, and a null color falls back to
 * onSurface. Top alignment keeps the first lines level if the label wraps.
 */
@Composable
private fun FilaResumen(etiqueta: String, valor: String, destacado: Boolean = false, compacto: Boolean = false, color: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (compacto) 1.dp else 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            etiqueta,
            color = color ?: MaterialTheme.colorScheme.onSurface,
            fontSize = if (compacto) 13.sp else 15.sp,
            fontWeight = if (destacado) FontWeight.Bold else FontWeight.Normal,
        )
        Text(
            valor,
            color = color ?: MaterialTheme.colorScheme.onSurface,
            fontSize = if (compacto) 13.sp else 15.sp,
            fontWeight = if (destacado) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

// Campo numérico tipo caja con borde fino y placeholder "0".
@Composable
internal fun CampoNumerico(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The outer Box supplies the fixed height and the border, because BasicTextField draws
    // neither. This keeps the field the same size as the selectors in a payment row.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(ALTO_FILA_PAGO)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Each edit goes to onValueChange unchanged, and the caller owns the value. Nothing here
        // filters the text. The keyboard type is only a hint: decimal when the currency has
        // decimals, digits otherwise.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (Moneda.decimales() > 0) KeyboardType.Decimal else KeyboardType.Number,
            ),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Box(modifier = Modifier.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn before inner(), so the real text and cursor sit on
                    // top of it. It disappears as soon as one character is typed.
                    if (value.isEmpty()) {
                        Text(text = "0", color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
                    }
                    inner()
                }
            },
        )
    }
}

// Sección de filas de pago con título y botones para agregar o quitar filas.
@Composable
internal fun SeccionFilas(
    titulo: String,
    filas: List<FilaMonto>,
    metodos: List<MetodoPago>,
    onAgregar: () -> Unit,
    onQuitar: (() -> Unit)? = null,
    onEliminar: ((FilaMonto) -> Unit)?,
    onMontoChange: (FilaMonto, String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(titulo, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The Quitar button appears only when onQuitar is given (it defaults to null). The
            // Agregar button is always shown.
            if (onQuitar != null) {
                TextButton(onClick = onQuitar) { Text("Quitar") }
            }
            TextButton(onClick = onAgregar, content = textoBotonAgregar)
        }
    }
    // onEliminar?.let turns the list-level callback into a no-argument lambda bound to this row,
    // or into null so the row hides its delete button. onMontoChange is bound to the row in the
    // same way.
    filas.forEach { fila ->
        FilaMontoEditable(
            fila = fila,
            metodos = metodos,
            onEliminar = onEliminar?.let { { it(fila) } },
            onMontoChange = { onMontoChange(fila, it) },
        )
    }
}

// Fila de pago: selector de método + importe + eliminar, centrada verticalmente en una sola linea.
// El alto explicito del campo numérico asegura que todos los elementos de la fila midan igual.
@Composable
private fun FilaMontoEditable(fila: FilaMonto, metodos: List<MetodoPago>, onEliminar: (() -> Unit)?, onMontoChange: (String) -> Unit) {
    // The method selector and the amount field each have weight 1f, so they split evenly the width
    // left over after the currency chip, the 32 dp delete button and the 6 dp gaps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selection is written straight into the row object; no caller is notified.
        SelectorMetodo(
            seleccionado = fila.metodo,
            metodos = metodos,
            onSeleccionar = { fila.metodo = it },
            modifier = Modifier.weight(1f),
        )
        // Selector de moneda por fila, solo con conversion activa.
        if (Moneda.convierte()) {
            SelectorMonedaFila(fila = fila)
        }
        // Unlike the method and currency, the amount is not assigned here and goes through the
        // caller's callback.
        CampoNumerico(value = fila.montoTexto, onValueChange = onMontoChange, modifier = Modifier.weight(1f))
        if (onEliminar != null) {
            // Tamaño fijo del boton de eliminar.
            IconButton(onClick = onEliminar, modifier = Modifier.size(32.dp), content = simboloEliminarFila)
        }
    }
}

// Selector de moneda de una fila de pago. Misma altura que el resto de la fila; despliega las
// monedas en uso.
@Composable
fun SelectorMonedaFila(fila: FilaMonto, alto: Dp = ALTO_FILA_PAGO) {
    // Each selector instance keeps its own open flag, which starts closed, so opening one row's
    // menu leaves the others unaffected.
    var abierto by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // Has no width modifier, so the chip is as wide as the currency code plus padding, at the
        // same height as the rest of the row.
        Surface(
            onClick = { abierto = true },
            modifier = Modifier.height(alto),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Box(modifier = Modifier.padding(horizontal = 8.dp), contentAlignment = Alignment.Center) {
                Text(fila.moneda, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
        // Anchored in the same Box as the chip, so the menu opens from it. The list is read again
        // from Moneda.codigosEnUso() at each composition, and it includes the current code. A pick
        // calls fila.cambiarMoneda and then closes the menu.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            Moneda.codigosEnUso().forEach { codigo ->
                DropdownMenuItem(
                    text = { Text(codigo) },
                    onClick = {
                        fila.cambiarMoneda(codigo)
                        abierto = false
                    },
                )
            }
        }
    }
}

/**
 * seleccionado holds a slug. The shown name comes from the first method whose slug matches, so
 * with duplicate slugs the earliest one wins. If nothing matches, for example when the list is
 * empty, the raw slug is shown instead.
 */
@Composable
private fun SelectorMetodo(seleccionado: String, metodos: List<MetodoPago>, onSeleccionar: (String) -> Unit, modifier: Modifier = Modifier) {
    var abierto by remember { mutableStateOf(false) }
    val nombre = metodos.firstOrNull { it.slug == seleccionado }?.nombre ?: seleccionado
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            onClick = { abierto = true },
            modifier = Modifier.fillMaxWidth().height(ALTO_FILA_PAGO),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            // fillMaxSize makes the text box fill the 46 dp surface, so CenterStart centres the
            // name vertically.
            Box(modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                Text(text = nombre, fontSize = 14.sp, maxLines = 1)
            }
        }
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each item reports the slug rather than the name and closes the menu. An empty method
            // list opens an empty menu.
            metodos.forEach { metodo ->
                DropdownMenuItem(text = { Text(metodo.nombre) }, onClick = { onSeleccionar(metodo.slug); abierto = false })
            }
        }
    }
}
