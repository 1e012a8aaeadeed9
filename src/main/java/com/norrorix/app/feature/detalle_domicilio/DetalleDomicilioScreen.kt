/*
 * Shows and edits one delivery order. A header bar holds back, save and a permission-gated delete.
 * Below it, a scrolling form covers customer, phone, address, delivery person and fee, with search
 * dropdowns for customers and articles, followed by the cart rows. A fixed footer shows the totals
 * and the confirm and charge buttons. Every field and cart action calls straight into
 * DetalleDomicilioViewModel, which holds the borrador being edited and the flags the screen reads.
 * Dialogs for deleting, cancelling the delivery person first, the cancellation reason and charging
 * are composed after the main column.
 */
package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.app.core.network.ItemDomicilio
import com.norrorix.app.core.network.ItemPedido
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.ui.components.DialogoCancelarDomiciliario
import com.norrorix.app.ui.components.DialogoMotivoCancelacion
import com.norrorix.app.ui.components.carrito.CampoBuscarArticulo
import com.norrorix.app.ui.components.carrito.DialogoPrecioEspecial
import com.norrorix.app.ui.components.carrito.FilaItemPedido
import com.norrorix.app.ui.components.carrito.formatoMoneda
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre
import com.norrorix.app.ui.theme.fiushMesaOcupada

/**
 * Detalle de un domicilio: cabecera con cliente, teléfono, dirección, domiciliario y tarifa,
 * buscador de artículos y carrito. Todo cambio se guarda solo; desde aquí se manda a cocina,
 * se elimina y se cobra. Un [domicilioId] no positivo abre uno nuevo.
 */
@Composable
fun DetalleDomicilioScreen(
    domicilioId: Int,
    onVolver: () -> Unit,
    viewModel: DetalleDomicilioViewModel = viewModel(),
) {
    // Context for the toasts that MostrarMensajeCollector shows.
    val context = LocalContext.current
    // Keyed on domicilioId, so a different id loads again and sets cobradoCallback again.
    LaunchedEffect(domicilioId) {
        viewModel.cargar(domicilioId)
        // Un cobro confirmado cierra la pantalla.
        viewModel.cobradoCallback = onVolver
    }
    // Los avisos de llamar o cancelar al domiciliario salen como toast.
    LaunchedEffect(Unit) { EntregasEnVivo.avisos.collect(MostrarMensajeCollector(context)) }

    // The delete confirmation flag is local plain remember, not in the view model. The
    // MutableState itself is passed to the action objects so they can flip it.
    val confirmandoEliminar = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Cabecera: [Volver] [Domicilio #N] [Guardar] (+ eliminar con permiso)
        Surface(color = MaterialTheme.colorScheme.background) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Volver calls onVolver directly, with no save step here; Guardar goes through
                // GuardarYSalirAction instead.
                Button(
                    onClick = onVolver,
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                ) { Text("Volver", fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(8.dp))
                // A null numero shows "Nuevo domicilio"; for example, numero 12 shows "Domicilio
                // #12".
                Text(
                    text = viewModel.numero?.let { "Domicilio #$it" } ?: "Nuevo domicilio",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The spinner sits next to Guardar while a save runs, and Guardar is disabled for
                // the same span.
                if (viewModel.guardando) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                OutlinedButton(
                    onClick = GuardarYSalirAction(viewModel, onVolver),
                    modifier = Modifier.height(34.dp),
                    enabled = !viewModel.guardando,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                ) { Text("Guardar", fontSize = 13.sp) }
                // Delete needs both the domicilios_gestionar permission and a non-null
                // domicilioId, so an order with no id yet never offers it.
                if (Permisos.puede("domicilios_gestionar") && viewModel.domicilioId != null) {
                    Spacer(Modifier.width(4.dp))
                    OutlinedButton(
                        onClick = MostrarConfirmacionAction(confirmandoEliminar),
                        modifier = Modifier.height(34.dp),
                        enabled = !viewModel.eliminando,
                        border = BorderStroke(1.dp, fiushDanger.copy(alpha = 0.5f)),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    ) { Text("Eliminar", color = fiushDanger, fontSize = 13.sp) }
                }
            }
        }
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))

        // While loading, a centered spinner replaces the body, but the header bar above stays
        // usable.
        if (viewModel.cargando) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            ContenidoDomicilio(viewModel)
        }
    }

    if (confirmandoEliminar.value) {
        // Dismissing and Cancelar both hide the dialog through OcultarConfirmacionAction. Confirm
        // runs EliminarDomicilioAction with the view model, onVolver and the same flag.
        AlertDialog(
            onDismissRequest = OcultarConfirmacionAction(confirmandoEliminar),
            confirmButton = {
                TextButton(onClick = EliminarDomicilioAction(viewModel, onVolver, confirmandoEliminar)) {
                    Text("Eliminar", color = fiushDanger)
                }
            },
            dismissButton = { TextButton(onClick = OcultarConfirmacionAction(confirmandoEliminar)) { Text("Cancelar") } },
            title = { Text("Eliminar domicilio") },
            text = { Text("Se eliminará el domicilio con todos sus artículos.") },
        )
    }

    // La entrega sigue asignada: primero hay que cancelar al domiciliario.
    if (viewModel.pidiendoCancelarPrimero) {
        // Shown while pidiendoCancelarPrimero is true. One callback cancels the delivery person
        // through the view model; the other only closes this prompt.
        DialogoCancelarDomiciliario(
            titulo = "El domicilio tiene domiciliario",
            mensaje = "Para eliminar este domicilio primero cancele al domiciliario asignado.",
            onCancelar = viewModel::cancelarDomiciliarioPrimero,
            onVolver = viewModel::cerrarCancelarPrimero,
        )
    }
    // Composed on every pass with no arguments, so whether it shows anything is decided inside it.
    DialogoMotivoCancelacion()

    // The charge modal exists only while estadoCobro is non-null. Its close, invoice and print
    // answers all go back to the view model.
    viewModel.estadoCobro?.let {
        ModalCobroDomicilioDialog(
            estado = it,
            onCerrar = viewModel::cerrarCobro,
            onTocarFactura = viewModel::tocarBotonFactura,
            onResolverImprimir = viewModel::resolverPreguntaImprimir,
        )
    }
}

/**
 * Splits the body into a weighted scrolling area and a footer outside the scroll, so totals and
 * actions stay on screen however long the cart grows.
 */
@Composable
private fun ContenidoDomicilio(viewModel: DetalleDomicilioViewModel) {
    val borrador = viewModel.borrador
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 10.dp),
        ) {
            // Cliente, con sugerencias de la libreta de clientes debajo.
            OutlinedTextField(
                value = borrador.clienteNombre,
                onValueChange = viewModel::actualizarCliente,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cliente") },
                singleLine = true,
            )
            // The checks run in order: customers unavailable, then no matches, then the list. No
            // matches means the typed name is treated as a new customer.
            if (viewModel.mostrandoResultadosCliente) {
                Surface(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shadowElevation = 6.dp,
                ) {
                    when {
                        !viewModel.clientesDisponible -> Text("Clientes no disponibles", Modifier.padding(16.dp), color = fiushDanger, fontSize = 12.sp)
                        viewModel.resultadosBusquedaCliente.isEmpty() -> Text("Cliente nuevo: se guardará en la libreta", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                        else -> LazyColumn(
                            Modifier.heightIn(max = 220.dp),
                            content = ResultadosBusquedaClienteContent(
                                viewModel.resultadosBusquedaCliente,
                                SeleccionarClienteAction(viewModel, DetalleDomicilioNoOp),
                            ),
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = borrador.telefono,
                onValueChange = viewModel::actualizarTelefono,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Teléfono") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = borrador.direccion,
                onValueChange = viewModel::actualizarDireccion,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Dirección") },
                singleLine = true,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The delivery person and fee fields share one row at equal weight.
                OutlinedTextField(
                    value = borrador.domiciliario,
                    onValueChange = viewModel::actualizarDomiciliario,
                    modifier = Modifier.weight(1f),
                    label = { Text("Domiciliario") },
                    singleLine = true,
                )
                // The fee is edited as text (tarifaTexto), while the footer shows borrador.tarifa
                // as a number.
                OutlinedTextField(
                    value = borrador.tarifaTexto,
                    onValueChange = viewModel::actualizarTarifa,
                    modifier = Modifier.weight(1f),
                    label = { Text("Tarifa") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }

            // Buscador de artículos: los resultados aparecen desde tres letras.
            Spacer(Modifier.height(12.dp))
            // Remembered so the same requester survives recompositions and CampoBuscarArticulo
            // keeps a stable focus target.
            val foco = remember { FocusRequester() }
            CampoBuscarArticulo(viewModel.textoBusquedaArticulo, viewModel::alCambiarBusquedaArticulo, foco)
            // For example, " ab " trims to two letters and shows no dropdown, while "abc" opens
            // it.
            if (viewModel.textoBusquedaArticulo.trim().length >= 3) {
                Surface(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shadowElevation = 6.dp,
                ) {
                    when {
                        // Catalogue unavailable takes priority over an empty result, so "Sin
                        // resultados" only means the search really matched nothing.
                        !viewModel.catalogoDisponible -> Text("Catálogo no disponible", Modifier.padding(16.dp), color = fiushDanger, fontSize = 12.sp)
                        viewModel.resultadosBusquedaArticulo.isEmpty() -> Text("Sin resultados", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                        else -> LazyColumn(Modifier.heightIn(max = 260.dp), content = ResultadosArticuloList(viewModel))
                    }
                }
            }
            // Any error from the view model shows under the search area, above the cart.
            viewModel.mensajeError?.let {
                Text(it, color = fiushDanger, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }

            // Carrito
            Spacer(Modifier.height(12.dp))
            if (borrador.articulos.isEmpty()) {
                Text(
                    "Sin artículos",
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    textAlign = TextAlign.Center,
                )
            } else {
                // Only one row can have its note editor open and only one its price dialog; each
                // holds an item id or null. Both are remembered inside the non-empty branch, so
                // emptying the cart discards them.
                var itemConNotaAbierta by remember { mutableStateOf<Int?>(null) }
                var itemConPrecioAbierto by remember { mutableStateOf<Int?>(null) }
                val puedePrecioEspecial = Permisos.puede("pedido_precio_especial")
                // Each delivery item is converted with comoItemPedido. That turns articuloId into
                // an Int, falling back to 0 when it is not numeric, and widens cantidad to Double.
                // esTemporal is always false here. onTocarPrecio is passed as null for confirmed
                // items or when the price permission is missing.
                borrador.articulos.forEach { item ->
                    FilaItemPedido(
                        item = item.comoItemPedido(),
                        esTemporal = false,
                        notaAbierta = itemConNotaAbierta == item.id,
                        onAlternarNota = { itemConNotaAbierta = if (itemConNotaAbierta == item.id) null else item.id },
                        onGuardarNota = { texto, _ ->
                            viewModel.guardarComentario(item, texto)
                            itemConNotaAbierta = null
                        },
                        onCambiarCantidad = { delta -> viewModel.cambiarCantidad(item, delta) },
                        onEliminar = { viewModel.eliminarItem(item) },
                        puedeAnularConfirmado = Permisos.puede("pedido_anular_confirmado"),
                        onTocarPrecio = if (puedePrecioEspecial && !item.confirmado) {
                            { itemConPrecioAbierto = item.id }
                        } else null,
                    )
                    Spacer(Modifier.height(2.dp))
                }
                // The price dialog shows for the item whose id matches itemConPrecioAbierto. If
                // that item is removed, firstOrNull finds nothing and the dialog disappears, while
                // the id stays set.
                borrador.articulos.firstOrNull { it.id == itemConPrecioAbierto }?.let { item ->
                    DialogoPrecioEspecial(
                        nombreArticulo = item.nombre,
                        precioUnitarioBase = item.precioUnitario,
                        onCerrar = { itemConPrecioAbierto = null },
                        onGuardar = { precio ->
                            viewModel.fijarPrecio(item, precio)
                            itemConPrecioAbierto = null
                        },
                    )
                }
            }
        }

        // Totales y acciones, siempre visibles al fondo.
        Surface(color = MaterialTheme.colorScheme.background) {
            Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp)) {
                HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                // The footer shows the product subtotal and the delivery fee as two small rows,
                // then the total in a larger style.
                FilaTotal("Productos", formatoMoneda(borrador.subtotal))
                FilaTotal("Domicilio", formatoMoneda(borrador.tarifa))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Total", style = MaterialTheme.typography.titleMedium)
                    Text(
                        formatoMoneda(borrador.total),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Enabled only while something is still unconfirmed and no confirmation is
                // running.
                Button(
                    onClick = ConfirmarPedidoAction(viewModel),
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = viewModel.hayAlgoSinConfirmar && !viewModel.confirmando,
                    colors = ButtonDefaults.buttonColors(containerColor = fiushMesaOcupada, contentColor = Color.Black),
                ) { BotonConfirmarTexto(viewModel)(this) }
                Spacer(Modifier.height(8.dp))
                // Cobrar needs an order with an id, at least one article, nothing left unconfirmed
                // and no save running. For example, adding one item after confirming disables it
                // until that item is confirmed too.
                Button(
                    onClick = AbrirCobroAction(viewModel),
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = viewModel.domicilioId != null && borrador.articulos.isNotEmpty() &&
                        !viewModel.hayAlgoSinConfirmar && !viewModel.guardando,
                    colors = ButtonDefaults.buttonColors(containerColor = fiushMesaLibre, contentColor = Color.Black),
                ) { Text("Cobrar", fontWeight = FontWeight.Bold, fontSize = 17.sp) }
            }
        }
    }
}

@Composable
private fun FilaTotal(etiqueta: String, valor: String) {
    // Label on the left in the secondary color, value on the right, both at 13 sp.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etiqueta, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        Text(valor, fontSize = 13.sp)
    }
}

/** La fila del carrito compartido lee ítems de pedido; el domicilio guarda los suyos. */
private fun ItemDomicilio.comoItemPedido() = ItemPedido(
    id, articuloId.toIntOrNull() ?: 0, nombre, precioUnitario, cantidad.toDouble(), confirmado, comentario, precioEspecial,
)
