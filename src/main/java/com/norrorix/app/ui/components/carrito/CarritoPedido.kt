/*
 * Compose building blocks for an order screen: a catalog search field, suggestion panels for
 * articles and clients, an outlined action button, and the order line row with its quantity
 * control, line price and note editor. The caller holds the state, passes values in and receives
 * events through callbacks. The only local state is the note text and the note dialog flag inside
 * CampoObservacion. FilaItemPedido chooses what its children show from item.confirmado, esTemporal
 * and notaAbierta. CampoObservacion decides whether a changed note applies to one unit or to all
 * of them before it calls onGuardarNota. Amounts are formatted with formatoMoneda and quantities
 * with toEntero.
 */
package com.norrorix.app.ui.components.carrito

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.core.network.ItemPedido
import com.norrorix.app.core.network.Persona
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushItemPendiente
import com.norrorix.app.ui.theme.fiushMesaOcupada

/** Formato monetario delegado en [Moneda]. */
fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/**
 * Campo de busqueda del catalogo, con icono y pista dibujados en la
 * decoracion de un [BasicTextField].
 */
@Composable
fun CampoBuscarArticulo(value: String, onValueChange: (String) -> Unit, foco: FocusRequester, pista: String = stringResource(R.string.detalle_mesa_buscar_articulo)) {
    // The outer Box draws the rounded 8dp outline, so the text field itself needs no border of its
    // own.
    Box(modifier = Modifier.fillMaxWidth().border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))) {
        // The text is fully controlled by the caller: what is shown is always the value passed in,
        // and each keystroke only reaches onValueChange. The caller owns foco and can use it to
        // move focus here.
        BasicTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(foco),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Row(
                    Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has a null content description, so accessibility services skip it
                    // as decoration.
                    Icon(painterResource(R.drawable.ic_buscar), null, Modifier.size(16.dp), MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) lets the typing area take all the width left after the 16dp icon
                    // and the 8dp gap.
                    Box(Modifier.weight(1f)) {
                        // The hint appears only while value is empty. It is drawn before inner()
                        // in the same Box, so the cursor and the typed text render on top of it.
                        if (value.isEmpty()) Text(pista, color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
                        // inner() must be called exactly once inside decorationBox, or the
                        // editable text is not shown.
                        inner()
                    }
                }
            }
        )
    }
}

/** Panel de sugerencias de articulos, anclado bajo el campo de busqueda. */
@Composable
fun ResultadosBusquedaArticulo(resultados: List<ArticuloResumen>, catalogoDisponible: Boolean, onSeleccionar: (ArticuloResumen) -> Unit, ancho: Dp) {
    // The width comes from the caller as ancho, so the panel can match the width of the field it
    // sits under.
    Surface(
        Modifier.width(ancho).padding(top = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    ) {
        // The branches are checked in order. An unavailable catalog shows the error even if
        // resultados is not empty, and the list appears only when the catalog is available and has
        // at least one match.
        when {
            !catalogoDisponible -> Text(stringResource(R.string.detalle_mesa_catalogo_no_disponible), Modifier.padding(16.dp), color = fiushDanger, fontSize = 12.sp)
            resultados.isEmpty() -> Text(stringResource(R.string.detalle_mesa_articulo_sin_resultados), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            else -> LazyColumn(Modifier.heightIn(max = 260.dp)) {
                // Article ids serve as LazyColumn keys, so they must be unique within resultados.
                // The list stops growing at 260dp and scrolls after that.
                items(resultados, key = { it.id }) { resumen ->
                    FilaResultadoArticulo(resumen) { onSeleccionar(resumen) }
                }
            }
        }
    }
}

/**
 * One tappable suggestion row: the name takes the remaining width on a single line, ending in an
 * ellipsis if needed, and the formatted sale price sits at the right end.
 */
@Composable
internal fun FilaResultadoArticulo(resumen: ArticuloResumen, onClick: () -> Unit) {
    // The transparent Surface lets the panel background show through while still giving the row a
    // click target with ripple feedback.
    Surface(onClick = onClick, color = Color.Transparent) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 12dp end padding keeps a long elided name from touching the price.
            Text(resumen.nombre, Modifier.weight(1f).padding(end = 12.dp), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(formatoMoneda(resumen.precioVenta), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Panel de sugerencias de clientes. */
@Composable
fun ResultadosBusquedaCliente(resultados: List<Persona>, clientesDisponible: Boolean, onSeleccionar: (Persona) -> Unit, ancho: Dp) {
    // This mirrors the article panel and uses the same anchoring, width, elevation and border.
    Surface(
        Modifier.width(ancho).padding(top = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
    ) {
        // The same branch order applies as for articles: the unavailable-clients message wins over
        // both the empty list and the results.
        when {
            !clientesDisponible -> Text(stringResource(R.string.detalle_mesa_clientes_no_disponible), Modifier.padding(16.dp), color = fiushDanger, fontSize = 12.sp)
            resultados.isEmpty() -> Text(stringResource(R.string.detalle_mesa_cliente_sin_resultados), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            else -> LazyColumn(Modifier.heightIn(max = 260.dp)) {
                // Person ids act as LazyColumn keys and must be unique within resultados.
                items(resultados, key = { it.id }) { persona ->
                    FilaResultadoCliente(persona) { onSeleccionar(persona) }
                }
            }
        }
    }
}

/**
 * One tappable client row: the name on the first line, and a secondary line with tax id and phone
 * only when at least one of them has content.
 */
@Composable
internal fun FilaResultadoCliente(persona: Persona, onClick: () -> Unit) {
    Surface(onClick = onClick, color = Color.Transparent) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(persona.nombre, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null or blank values are dropped before joining. With nit "123" and a null telefono
            // the line is "123". With both present it is "123 · 555".
            val linea = listOfNotNull(persona.nit?.takeIf { it.isNotBlank() }, persona.telefono?.takeIf { it.isNotBlank() }).joinToString(" · ")
            // If both values are missing or blank the joined string is empty, and the row shows
            // only the name.
            if (linea.isNotEmpty()) {
                Text(linea, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Boton de accion con borde fino en el color pedido; deshabilitado, el borde
 * y el texto se atenuan.
 */
@Composable
fun BotonAccionOutline(
    texto: String, icono: Int, color: Color,
    modifier: Modifier = Modifier, habilitado: Boolean = true, onClick: () -> Unit
) {
    // When disabled, the button uses the same color at 35% alpha for both the border and the
    // content. This replaces the theme's default disabled colors.
    val colorBorde = if (habilitado) color else color.copy(alpha = 0.35f)
    OutlinedButton(
        onClick = onClick, modifier = modifier, enabled = habilitado,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = color,
            disabledContentColor = colorBorde
        ),
        border = BorderStroke(1.dp, colorBorde),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp)
    ) {
        // The icon is a drawable resource id, and its null description leaves the label as the
        // only text that is announced.
        Icon(painterResource(icono), null, Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text(texto, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Fila del pedido con cantidad, nombre, nota, precio de linea y los botones
 * de nota y de quitar.
 */
@Composable
fun FilaItemPedido(
    item: ItemPedido, esTemporal: Boolean, notaAbierta: Boolean,
    onAlternarNota: () -> Unit,
    onGuardarNota: (comentario: String, varias: Boolean) -> Unit,
    onCambiarCantidad: (Int) -> Unit, onEliminar: () -> Unit,
    puedeAnularConfirmado: Boolean,
    onTocarPrecio: (() -> Unit)? = null
) {
    // Confirmed lines get a 16% tint of the occupied-table color, and pending lines a 22% tint of
    // the pending color. The stronger color from 214 marks the quantity badge and the dimmed note
    // icon.
    val fondo = if (item.confirmado) fiushMesaOcupada.copy(alpha = 0.16f)
                else fiushItemPendiente.copy(alpha = 0.22f)
    val acento = if (item.confirmado) fiushMesaOcupada else fiushItemPendiente
    // Pending lines always show the remove button. Confirmed lines show it only when the caller
    // allows voiding confirmed items.
    val mostrarQuitar = !item.confirmado || puedeAnularConfirmado
    // A temporary line still shows the remove button when it applies, but disabled. For example, a
    // pending temporary line has mostrarQuitar true and quitarHabilitado false.
    val quitarHabilitado = mostrarQuitar && !esTemporal
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = fondo
    ) {
        Column {
            Row(
                Modifier.fillMaxWidth().height(48.dp).padding(start = 0.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Confirmed lines show a read-only badge with the quantity, while pending lines
                // get the editable −/+ control.
                if (item.confirmado) {
                    // toEntero turns 3.0 into "3" and keeps 2.5 as "2.5".
                    Box(
                        Modifier.size(28.dp).background(acento, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text(item.cantidad.toEntero(), color = Color.Black, fontSize = 12.sp) }
                } else {
                    // The deltas are fixed at -1 and +1. remember keeps the two lambdas stable
                    // across recompositions until onCambiarCantidad itself changes.
                    ControlCantidad(
                        cantidad = item.cantidad.toEntero(),
                        habilitado = !esTemporal,
                        onRestar = remember(onCambiarCantidad) { { onCambiarCantidad(-1) } },
                        onSumar = remember(onCambiarCantidad) { { onCambiarCantidad(1) } }
                    )
                }
                // The name column takes all the space left after the quantity, price and buttons,
                // so long names are elided rather than pushing the buttons out.
                Column(Modifier.weight(1f)) {
                    Text(item.nombre, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val comentarioActivo = item.comentario?.takeIf { it.isNotBlank() }
                    // The saved note shows under the name only while the editor is closed. While
                    // it is open, the text field below shows the same content.
                    if (comentarioActivo != null && !notaAbierta) {
                        Text(
                            comentarioActivo,
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The line total is computed here as unit price × quantity. For example, 2.0 ×
                // 12.5 gives 25.0, which is then formatted.
                PrecioDeLinea(item.precioUnitario * item.cantidad, item.precioEspecial, onTocarPrecio)
                // The note button exists only for pending lines, so confirmed lines cannot have
                // their note edited from this row.
                if (!item.confirmado) {
                    val tieneNota = item.comentario?.takeIf { it.isNotBlank() } != null
                    // The branches are checked in order, so a temporary line stays dimmed even if
                    // it has a note. Otherwise a non-blank note turns the icon primary, and no
                    // note leaves it secondary.
                    val colorZap = when {
                        esTemporal -> acento.copy(alpha = 0.35f)
                        tieneNota -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.secondary
                    }
                    // The Surface is disabled for temporary lines, so onAlternarNota cannot fire
                    // while the line is still temporary.
                    Surface(
                        onClick = onAlternarNota,
                        modifier = Modifier.size(28.dp),
                        enabled = !esTemporal,
                        shape = RoundedCornerShape(0.dp),
                        color = Color.Transparent
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_comanda), null, Modifier.size(13.dp), colorZap)
                        }
                    }
                }
                // With quitarHabilitado false, the border and the icon share the dimmed 35% red,
                // so the button reads as inactive.
                if (mostrarQuitar) {
                    val colorQuitar = if (quitarHabilitado) fiushDanger else fiushDanger.copy(alpha = 0.35f)
                    Surface(
                        onClick = onEliminar,
                        modifier = Modifier.size(28.dp),
                        enabled = quitarHabilitado,
                        shape = RoundedCornerShape(0.dp),
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, colorQuitar)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_quitar), null, Modifier.size(12.dp), colorQuitar)
                        }
                    }
                }
            }
            // The editor sits under the 48dp row, inside the same tinted Surface, and only while
            // the caller reports the note as open.
            if (notaAbierta) {
                // onGuardarNota receives the note text plus a flag telling whether it should apply
                // to all units of the line.
                CampoObservacion(item, onGuardarNota)
            }
        }
    }
}

/**
 * Shows an already computed line total. When onTocar is given, the amount becomes tappable and
 * carries the special-price accessibility label.
 */
@Composable
fun PrecioDeLinea(totalDeLinea: Double, esEspecial: Boolean, onTocar: (() -> Unit)?) {
    // The same string is the click label in both branches below. It is announced only when onTocar
    // is not null.
    val textoAccesible = stringResource(R.string.precio_especial_aria)
    val totalFormateado = formatoMoneda(totalDeLinea)
    // A special price appears as a filled primary chip with black bold text. A regular price is
    // plain primary text, underlined only when it can be tapped.
    if (esEspecial) {
        // Without onTocar the chip has no click behavior at all.
        Surface(
            modifier = if (onTocar != null) Modifier.clickable(enabled = true, onClickLabel = textoAccesible, onClick = onTocar) else Modifier,
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.primary
        ) {
            Text(
                text = totalFormateado,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.Black,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End
            )
        }
    } else {
        // The 2dp horizontal and 6dp vertical padding is added only together with clickable, which
        // enlarges the tap area. Non-tappable prices get no extra padding.
        Text(
            text = totalFormateado,
            modifier = Modifier
                .then(if (onTocar != null) Modifier.clickable(enabled = true, onClickLabel = textoAccesible, onClick = onTocar).padding(horizontal = 2.dp, vertical = 6.dp) else Modifier),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textDecoration = if (onTocar != null) TextDecoration.Underline else null,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Campo de notas debajo de la fila. Si la linea tiene mas de una unidad y la
 * nota cambio, se pregunta si la nota aplica a todas las unidades.
 */
@Composable
private fun CampoObservacion(pedido: ItemPedido, onGuardar: (comentario: String, aplicarATodasLasUnidades: Boolean) -> Unit) {
    // The state is keyed on pedido.id, so it resets when this composable shows a different item.
    // The cursor starts at the end of the existing note, so typing appends to it.
    val texto = remember(pedido.id) { mutableStateOf(TextFieldValue(pedido.comentario ?: "", selection = TextRange((pedido.comentario ?: "").length))) }
    // Controls whether the all-units dialog is showing. It is set only by confirmar and cleared by
    // each of the dialog's three exits.
    val preguntando = remember { mutableStateOf(false) }
    // toInt truncates the quantity, so 2.5 units count as 2 and 1.5 as 1. The latter never
    // triggers the dialog.
    val unidades = pedido.cantidad.toInt()

    // Al abrir la nota se lleva el foco al campo.
    val foco = remember { FocusRequester() }
    // The effect runs after the first composition, once focusRequester is attached, so focus is
    // requested again only when the item id changes.
    LaunchedEffect(pedido.id) { foco.requestFocus() }

    // Done on the keyboard and the save button both end up here, so they follow the same rule.
    fun confirmar() {
        // The dialog appears only if the line has more than one unit and the trimmed text differs
        // from the stored note. For example, 3 units, a stored "" and a typed "no salt" leads to
        // the dialog.
        if (unidades > 1 && texto.value.text.trim() != (pedido.comentario ?: "")) {
            preguntando.value = true
        } else {
            // This covers single-unit lines and unchanged notes: the text is saved for this line
            // only, without asking.
            onGuardar(texto.value.text, false)
        }
    }

    Row(
        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The field is single line with an ImeAction of Done, so pressing Done runs confirmar
        // instead of adding a line break.
        OutlinedTextField(
            value = texto.value,
            onValueChange = remember(texto) { { valorNuevo: TextFieldValue -> texto.value = valorNuevo } },
            modifier = Modifier.weight(1.0f).focusRequester(foco),
            textStyle = LocalTextStyle.current.copy(fontSize = 13.sp),
            placeholder = { Text(stringResource(R.string.detalle_mesa_observacion_placeholder), fontSize = 13.sp) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { confirmar() }),
            singleLine = true
        )
        // The lambda is rebuilt when unidades, pedido or onGuardar change, because confirmar reads
        // all three from the current composition.
        TextButton(onClick = remember(unidades, pedido, onGuardar) { { confirmar() } }) {
            // This label is read from a string resource, so the button's wording comes from the
            // app resources rather than this code.
            Text(stringResource(R.string.detalle_mesa_observacion_accion), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
        }
    }

    // The dialog lives outside the Row, so while preguntando is true it shows over the screen and
    // not inside the line.
    if (preguntando.value) {
        // Dismissing by tapping outside or pressing back only closes the dialog and saves nothing.
        // Both buttons close it first and then call onGuardar with true for all units or false for
        // this one.
        AlertDialog(
            onDismissRequest = remember { { preguntando.value = false } },
            title = { Text(stringResource(R.string.detalle_mesa_observacion_varias_titulo, unidades)) },
            text = { Text(stringResource(R.string.detalle_mesa_observacion_varias_mensaje, unidades, pedido.nombre, texto.value.text.trim())) },
            confirmButton = {
                TextButton(onClick = remember(onGuardar, texto) { { preguntando.value = false; onGuardar(texto.value.text, true) } }) {
                    // unidades fills the format argument, so the button names how many units the
                    // note will cover.
                    Text(stringResource(R.string.detalle_mesa_observacion_varias_todas, unidades))
                }
            },
            dismissButton = {
                TextButton(onClick = remember(onGuardar, texto) { { preguntando.value = false; onGuardar(texto.value.text, false) } }) {
                    // This option saves the same text with false, so the note applies to this unit
                    // only.
                    Text(stringResource(R.string.detalle_mesa_observacion_varias_solo_esta))
                }
            }
        )
    }
}

/**
 * The quantity arrives already formatted as text. The control applies no bound of its own and only
 * reports the -1 and +1 taps to the caller.
 */
@Composable
private fun ControlCantidad(cantidad: String, habilitado: Boolean, onRestar: () -> Unit, onSumar: () -> Unit, modifier: Modifier = Modifier) {
    // The order is fixed as minus, number, plus. The minus is a bare clickable box, while the plus
    // is a filled 24dp Surface.
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // When disabled, the minus box ignores taps and its sign drops from 60% to 25% alpha.
        Box(
            Modifier.size(28.dp).clickable(enabled = habilitado, onClick = onRestar),
            contentAlignment = Alignment.Center
        ) { Text("−", color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (habilitado) 0.6f else 0.25f), fontSize = 16.sp, fontWeight = FontWeight.Bold) }

        // The fixed 16dp slot keeps both buttons in the same place as the number changes length.
        Box(
            Modifier.width(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(cantidad, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        // When disabled, the plus Surface ignores taps and its fill drops to 40% alpha.
        Surface(
            onClick = onSumar,
            modifier = Modifier.size(24.dp),
            enabled = habilitado,
            shape = RoundedCornerShape(5.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = if (habilitado) 1.0f else 0.4f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The black sign is drawn on the primary fill in both the enabled and disabled
                // states.
                Text("+", color = Color.Black, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Convierte una cantidad a texto sin decimales cuando es entera. */
fun Double.toEntero(): String = if (this == toLong().toDouble()) toLong().toString() else toString()
