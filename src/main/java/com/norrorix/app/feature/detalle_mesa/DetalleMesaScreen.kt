/*
 * Draws one table's order screen from the state of DetalleMesaViewModel and sends every user
 * action back to it as a method call. DetalleMesaScreen loads the table for mesaId and chooses
 * between a spinner, an error with a retry, and the content. It also lays the charge dialog over
 * everything while the view model holds a charge state. ContenidoMesa splits the content into a
 * scrolling upper part and a bottom bar that stays fixed. The upper part holds the client, the
 * article search and the rows; the bottom bar holds the total, the charge button and the print,
 * delivered and confirm actions. Rows and the total come from the MesaDetalle snapshot, while busy
 * flags, search text and messages are read from the view model, so both must agree for the buttons
 * to enable correctly.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.MesaDetalle
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.ui.components.carrito.BotonAccionOutline
import com.norrorix.app.ui.components.carrito.CampoBuscarArticulo
import com.norrorix.app.ui.components.carrito.DialogoPrecioEspecial
import com.norrorix.app.ui.components.carrito.FilaItemPedido
import com.norrorix.app.ui.components.carrito.ResultadosBusquedaArticulo
import com.norrorix.app.ui.components.carrito.ResultadosBusquedaCliente
import com.norrorix.app.ui.components.carrito.formatoMoneda
import com.norrorix.app.ui.theme.fiushAzulInfo
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre
import com.norrorix.app.ui.theme.fiushMesaOcupada

/**
 * Pedido de una mesa: cliente, buscador del catálogo, renglones, confirmar a cocina, precuenta,
 * entregado y cobro. Un cobro confirmado sale de la pantalla.
 */
@Composable
fun DetalleMesaScreen(
    mesaId: Int,
    onVolver: () -> Unit,
    viewModel: DetalleMesaViewModel = viewModel(),
) {
    // Keyed on mesaId, so cargarMesa runs once when the screen enters composition and again only
    // if a different table id arrives, not on every recomposition.
    LaunchedEffect(mesaId) { viewModel.cargarMesa(mesaId) }
    // The table is freed by the charge, so the screen leaves once the server confirms it.
    LaunchedEffect(viewModel.cobroConfirmado) { if (viewModel.cobroConfirmado) onVolver() }

    // The header and divider keep their natural height; the body below them fills whatever height
    // remains.
    Column(Modifier.fillMaxSize()) {
        // Cabecera: [volver] [Mesa N · cliente]
        Surface(color = MaterialTheme.colorScheme.background) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Goes back straight away, with no save or confirm step on this screen.
                IconButton(onClick = onVolver, content = ComposableSingletonsDetalleMesaScreenKt.iconoVolver)
                // weight(1f) gives the title chip all the width the back button leaves, at a fixed
                // 34dp height so it keeps its size while the title is still empty.
                Surface(
                    modifier = Modifier.weight(1f).height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = fiushMesaOcupada,
                ) {
                    // Before the first load mesa is null and the title is an empty string. Once
                    // loaded, the table number is formatted into the detalle_mesa_titulo resource,
                    // for example numero 5 fills that resource's placeholder with 5.
                    Text(
                        text = viewModel.mesa?.let { stringResource(R.string.detalle_mesa_titulo, it.numero) } ?: "",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The low alpha keeps the separator faint against the background.
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))

        // Loading wins over an error, and an error over the content.
        when {
            // While cargando is true the spinner replaces the body, even if a table from an
            // earlier load is still held.
            viewModel.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Centered in a full-size box, so it sits in the middle of the remaining space.
                CircularProgressIndicator()
            }
            // Reached only when not loading and an error message is set.
            viewModel.mensajeError != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The when branch already checked mensajeError, so the empty fallback only
                    // satisfies the nullable type on this second read.
                    Text(viewModel.mensajeError ?: "", color = fiushDanger, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Retrying repeats the same cargarMesa call the first effect made, with the
                    // same mesaId.
                    Button(onClick = { viewModel.cargarMesa(mesaId) }, content = ComposableSingletonsDetalleMesaScreenKt.textoReintentar)
                }
            }
            else -> viewModel.mesa?.let { ContenidoMesa(detalle = it, model = viewModel) }
        }
    }

    // Placed outside the Column so the dialog covers the whole screen. It stays while estadoCobro
    // is non-null and goes once the view model clears that state, for example through cerrarCobro.
    viewModel.estadoCobro?.let {
        ModalCobroDialog(
            estado = it,
            onCerrar = viewModel::cerrarCobro,
            onTocarFactura = viewModel::tocarBotonFactura,
            onResolverImprimir = viewModel::resolverPreguntaImprimir,
        )
    }
}

/**
 * Takes the loaded detail for what to draw and the view model for flags and actions; it is only
 * called once mesa is non-null.
 */
@Composable
private fun ContenidoMesa(detalle: MesaDetalle, model: DetalleMesaViewModel) {
    // The outer column holds the weighted scroll area first and then the bottom surface, which
    // keeps the total and actions pinned below the scroll.
    Column(Modifier.fillMaxSize()) {
        // The weight bounds the height before verticalScroll, which the scroll needs; the padding
        // comes after the scroll, so it scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 4.dp, vertical = 12.dp),
        ) {
            // Fila superior: cliente + buscar cliente
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.detalle_mesa_cliente_titulo),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.width(10.dp))
                // Holds the measured width of the client box in pixels so the results popup can
                // match it. It is 0 until the first layout pass reports a size.
                var anchoClientePx by remember { mutableIntStateOf(0) }
                // Density converts the measured pixels to dp for the popup width and the 44dp
                // offset to pixels.
                val densidad = LocalDensity.current
                val focusBuscarCliente = remember { FocusRequester() }
                // Keyed on the flag, so focus is requested each time the client search opens. The
                // effect runs after composition, when the field holding this FocusRequester is
                // already attached.
                LaunchedEffect(model.mostrandoBuscadorCliente) {
                    if (model.mostrandoBuscadorCliente) focusBuscarCliente.requestFocus()
                }
                // Takes the width between the label and the search button, and reports its size on
                // every layout.
                Box(
                    modifier = Modifier.weight(1f).onGloballyPositioned { anchoClientePx = it.size.width },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The same slot shows either the client search field or the current client
                    // name.
                    if (model.mostrandoBuscadorCliente) {
                        // Reuses the article search field, with its own focus requester and hint.
                        CampoBuscarArticulo(
                            value = model.textoBusquedaCliente,
                            onValueChange = model::alCambiarBusquedaCliente,
                            foco = focusBuscarCliente,
                            pista = stringResource(R.string.detalle_mesa_buscar_cliente_pista),
                        )
                        // Client results need 2 trimmed characters.
                        if (model.textoBusquedaCliente.trim().length >= 2) {
                            // Drawn 44dp below the top of the box, under the field. It is not
                            // focusable, so typing stays in the field, and an outside tap does not
                            // close it; it goes away only when the trimmed text drops under 2
                            // characters or the search closes.
                            Popup(
                                alignment = Alignment.TopStart,
                                offset = IntOffset(0, with(densidad) { 44.dp.roundToPx() }),
                                onDismissRequest = DetalleMesaVacio(),
                                properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
                            ) {
                                // The measured box width, converted to dp, makes the result list
                                // as wide as the field.
                                ResultadosBusquedaCliente(
                                    resultados = model.resultadosBusquedaCliente,
                                    clientesDisponible = model.clientesDisponible,
                                    onSeleccionar = SeleccionarClienteRef(model),
                                    ancho = with(densidad) { anchoClientePx.toDp() },
                                )
                            }
                        }
                    } else {
                        // The name is shown in a rounded chip that fills the box width.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
                            // A table with no client name shows the default client text from
                            // resources.
                            Text(
                                text = detalle.clienteNombre ?: stringResource(R.string.detalle_mesa_cliente_default),
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // Only users who can see third parties search for a client.
                if (Permisos.puede("terceros_ver")) {
                    // The gap and the button are both skipped when the permission is missing, so
                    // the box takes the full width.
                    Spacer(Modifier.width(8.dp))
                    // While searching, a close icon takes the button's place.
                    if (model.mostrandoBuscadorCliente) {
                        // cerrarBuscadorCliente flips the flag back, which also removes the field
                        // and its popup.
                        IconButton(onClick = model::cerrarBuscadorCliente, content = ComposableSingletonsDetalleMesaScreenKt.iconoCerrarBuscador)
                    } else {
                        // abrirBuscadorCliente sets the flag that shows the field, and the effect
                        // above then focuses it.
                        OutlinedButton(onClick = model::abrirBuscadorCliente, content = ComposableSingletonsDetalleMesaScreenKt.textoBuscarCliente)
                    }
                }
            }

            // Buscador de artículos
            Spacer(Modifier.height(10.dp))
            // Same measuring pattern as the client search, for the article result popup.
            var anchoBusquedaPx by remember { mutableIntStateOf(0) }
            val densidad = LocalDensity.current
            // Also used after a note is saved, to send the cursor back to the article search.
            val focusBuscar = remember { FocusRequester() }
            Box(
                modifier = Modifier.onGloballyPositioned { anchoBusquedaPx = it.size.width },
                contentAlignment = Alignment.TopStart,
            ) {
                // Unlike the client search, this field is always shown.
                CampoBuscarArticulo(
                    value = model.textoBusquedaArticulo,
                    onValueChange = model::alCambiarBusquedaArticulo,
                    foco = focusBuscar,
                )
                // Articles need 3 trimmed characters before the results appear.
                if (model.textoBusquedaArticulo.trim().length >= 3) {
                    // Same placement and focus rules as the client popup: it stays open until the
                    // trimmed text is shorter than 3 characters.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(0, with(densidad) { 44.dp.roundToPx() }),
                        onDismissRequest = ContenidoMesaVacio(),
                        properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
                    ) {
                        // Its width follows the measured search box, converted to dp.
                        ResultadosBusquedaArticulo(
                            resultados = model.resultadosBusquedaArticulo,
                            catalogoDisponible = model.catalogoDisponible,
                            onSeleccionar = AgregarArticuloRef(model),
                            ancho = with(densidad) { anchoBusquedaPx.toDp() },
                        )
                    }
                }
            }
            // Errors from adding an article are shown right under the search field.
            model.mensajeErrorAgregar?.let {
                // Small red text, only while the view model holds an add error.
                Text(it, color = fiushDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }

            // Separates the search area from the rows.
            Spacer(Modifier.height(14.dp))

            // Renglones
            if (detalle.articulos.isEmpty()) {
                // With no rows, the note and price state below is never created.
                Text(
                    stringResource(R.string.detalle_mesa_sin_articulos),
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                // Ids of the row whose note is open and of the row whose price dialog is open.
                var itemConNotaAbierta by remember { mutableStateOf<Int?>(null) }
                // While null, no price dialog is shown.
                var itemConPrecioAbierto by remember { mutableStateOf<Int?>(null) }
                // Read once per composition of the list and then combined with each row's own
                // state.
                val puedePrecioEspecial = Permisos.puede("pedido_precio_especial")
                // Each row's callbacks close over its item p. Tapping the note of the open row
                // closes it, and tapping another row moves it, so at most one note is open. A note
                // saved for a row of cantidad 3 with varias false sets soloUnaUnidad to true; a
                // row of cantidad 1 always sends false. A row gets no price action when the
                // permission is missing, when it is confirmed, or when it is temporary.
                detalle.articulos.forEach { p ->
                    FilaItemPedido(
                        item = p,
                        esTemporal = model.esTemporal(p),
                        notaAbierta = itemConNotaAbierta == p.id,
                        onAlternarNota = { itemConNotaAbierta = if (itemConNotaAbierta == p.id) null else p.id },
                        onGuardarNota = { texto, varias ->
                            // "Solo a esta" separa una unidad con su nota; "a todas" la pone en el renglón.
                            model.guardarComentario(p, texto, soloUnaUnidad = !varias && p.cantidad.toInt() > 1)
                            itemConNotaAbierta = null
                            focusBuscar.requestFocus()
                        },
                        onCambiarCantidad = { delta -> model.cambiarCantidad(p, delta) },
                        onEliminar = { model.eliminarItem(p) },
                        puedeAnularConfirmado = Permisos.puede("pedido_anular_confirmado"),
                        onTocarPrecio = if (puedePrecioEspecial && !p.confirmado && !model.esTemporal(p)) {
                            { itemConPrecioAbierto = p.id }
                        } else null,
                    )
                    // Keeps a 2dp gap between consecutive rows.
                    Spacer(Modifier.height(2.dp))
                }
                // The dialog row is looked up by id in the current rows. If a reload removed that
                // row, no dialog shows, even though the id stays set. Saving calls fijarPrecio and
                // then closes the dialog.
                detalle.articulos.firstOrNull { it.id == itemConPrecioAbierto }?.let { item ->
                    DialogoPrecioEspecial(
                        nombreArticulo = item.nombre,
                        precioUnitarioBase = item.precioUnitario,
                        onCerrar = { itemConPrecioAbierto = null },
                        onGuardar = { n ->
                            model.fijarPrecio(item, n)
                            itemConPrecioAbierto = null
                        },
                    )
                }
            }
        }

        // Total y acciones: siempre visibles al fondo, fuera del scroll
        Surface(color = MaterialTheme.colorScheme.background) {
            // No top padding, so the divider sits right at the edge of the scroll area.
            Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp)) {
                // Separates the pinned bar from the scrolling rows.
                HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                // SpaceBetween pushes the label to the left and the amount to the right.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Label for the total amount.
                    Text(stringResource(R.string.detalle_mesa_total), style = MaterialTheme.typography.titleMedium)
                    // The total comes from the server detail as is, not summed from the rows here.
                    Text(
                        formatoMoneda(detalle.total),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }

                // Separates the total from the charge button.
                Spacer(Modifier.height(14.dp))

                // Charging needs at least one row and every row confirmed.
                Button(
                    onClick = AbrirCobroRef(model),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = detalle.articulos.isNotEmpty() && !model.hayAlgoSinConfirmar,
                    colors = ButtonDefaults.buttonColors(containerColor = fiushMesaLibre, contentColor = Color.Black),
                    content = ComposableSingletonsDetalleMesaScreenKt.contenidoCobrarYLiberar,
                )

                // Separates the charge button from the action row.
                Spacer(Modifier.height(10.dp))

                // Each button gets an equal third of the width. Top alignment keeps the buttons
                // level when their labels need different heights.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Needs at least one row. It is disabled while a pre-bill print is running,
                    // which blocks a second tap until it ends.
                    BotonAccionOutline(
                        texto = stringResource(R.string.detalle_mesa_imprimir),
                        icono = R.drawable.ic_impresora,
                        color = fiushAzulInfo,
                        modifier = Modifier.weight(1f),
                        habilitado = detalle.articulos.isNotEmpty() && !model.imprimiendoPrecuenta,
                        onClick = ImprimirPrecuentaAccion(model),
                    )
                    // Needs at least one confirmed row, and is disabled while the delivered
                    // request is running.
                    BotonAccionOutline(
                        texto = stringResource(R.string.detalle_mesa_entregado),
                        icono = R.drawable.ic_comanda,
                        color = fiushMesaOcupada,
                        modifier = Modifier.weight(1f),
                        habilitado = model.hayAlgoConfirmado && !model.entregando,
                        onClick = MarcarEntregadoAccion(model),
                    )
                    // Needs some unconfirmed row and no confirm running. When rows exist, this and
                    // the charge button are never enabled together, because charging requires
                    // hayAlgoSinConfirmar to be false.
                    BotonAccionOutline(
                        texto = stringResource(R.string.detalle_mesa_confirmar),
                        icono = R.drawable.ic_check,
                        color = fiushMesaLibre,
                        modifier = Modifier.weight(1f),
                        habilitado = model.hayAlgoSinConfirmar && !model.confirmando,
                        onClick = ConfirmarMesaAccion(model),
                    )
                }

                // When the message becomes null, this effect leaves composition and its wait is
                // cancelled.
                model.mensajeInfo?.let {
                    // A new message restarts the wait that clears it.
                    LaunchedEffect(it) { limpiarMensajeInfoTrasEspera(model) }
                    // Shown in small text under the actions, in the free-table color.
                    Text(it, color = fiushMesaLibre, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    }
}
