/*
 * Renders the detail screen for one account (cuenta), reading every piece of data and status flag
 * from DetalleCuentaViewModel and sending every user action back to it. A fixed header holds the
 * back button, the account title and, when permitted, a delete button. Below it the screen shows
 * one of three states: a loading spinner, an error with a retry button, or the account content.
 * The content has a client picker, an article search with a results popup, editable item rows, and
 * a bottom bar with the total and the charge, print and confirm buttons. Local remembered state
 * only tracks which dialog or row editor is open; the charge modal is shown whenever the view
 * model exposes an estadoCobro.
 */
package com.norrorix.app.feature.detalle_cuenta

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ColorMatrixColorFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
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
import com.norrorix.app.core.network.CuentaDetalle
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.feature.detalle_mesa.ModalCobroDialog
import com.norrorix.app.ui.components.FranjaErrorSinTurno
import com.norrorix.app.ui.components.esErrorSinTurno
import com.norrorix.app.ui.components.carrito.BotonAccionOutline
import com.norrorix.app.ui.components.carrito.CampoBuscarArticulo
import com.norrorix.app.ui.components.carrito.FilaItemPedido
import com.norrorix.app.ui.components.carrito.ResultadosBusquedaArticulo
import com.norrorix.app.ui.components.carrito.ResultadosBusquedaCliente
import com.norrorix.app.ui.components.carrito.formatoMoneda
import com.norrorix.app.ui.components.carrito.DialogoPrecioEspecial
import com.norrorix.app.ui.theme.fiushAzulInfo
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaLibre
import com.norrorix.app.ui.theme.fiushMesaOcupada
import kotlinx.coroutines.delay

/**
 * Entry composable for the account screen; viewModel() scopes the default view model to the
 * current ViewModelStoreOwner, so it is reused across recompositions with the same owner.
 */
@Composable
fun DetalleCuentaScreen(
    cuentaId: Int,
    onVolver: () -> Unit,
    onAbrirTurno: () -> Unit = {},
    viewModel: DetalleCuentaViewModel = viewModel(),
) {
    // Runs on first composition and again each time cuentaId changes, so switching accounts
    // reloads the data; onVolver is stored in salioCallback only at those moments, and a new
    // onVolver lambda passed with the same cuentaId is not picked up.
    LaunchedEffect(cuentaId) {
        viewModel.cargarCuenta(cuentaId)
        viewModel.salioCallback = onVolver
    }

    // Dialog flags are held with remember and not rememberSaveable, so an open dialog closes after
    // a configuration change.
    var confirmandoEliminar by remember { mutableStateOf(false) }
    var eliminarBloqueado by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // Cabecera: [Volver] [estado de la cuenta] (+ boton eliminar si tiene permiso)
        Surface(color = MaterialTheme.colorScheme.background) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back calls onVolver directly, without going through the view model.
                Button(
                    onClick = onVolver,
                    modifier = Modifier.height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                ) {
                    Text(
                        text = stringResource(R.string.mesas_volver),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(4.dp))
                // weight(1f) gives the title all width left between the back and delete buttons.
                Surface(
                    modifier = Modifier.weight(1f).height(34.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = fiushMesaOcupada,
                ) {
                    // TituloReferenciaCuenta returns a composable function, and the trailing ()
                    // invokes it here inside the Surface.
                    TituloReferenciaCuenta(viewModel)()
                }
                // The delete button needs the permission and a loaded account, so it is hidden
                // while loading and when loading failed with no account.
                if (Permisos.puede("caja_rapida_gestionar") && viewModel.cuenta != null) {
                    Spacer(Modifier.width(4.dp))
                    // A tap checks for any confirmed article: one confirmed line among three opens
                    // the blocked dialog, while an empty list or an all-unconfirmed list opens the
                    // confirmation dialog; the button is disabled while eliminando is true, which
                    // blocks a second delete.
                    Surface(
                        onClick = {
                            if (viewModel.cuenta?.articulos?.any { it.confirmado } == true) {
                                eliminarBloqueado = true
                            } else {
                                confirmandoEliminar = true
                            }
                        },
                        modifier = Modifier.height(34.dp),
                        enabled = !viewModel.eliminando,
                        shape = RoundedCornerShape(8.dp),
                        color = fiushDanger.copy(alpha = 0.16f),
                        border = BorderStroke(1.dp, fiushDanger.copy(alpha = 0.5f)),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val asset = painterResource(R.drawable.ic_trash)
                            // Each output color row multiplies the source channels by zero and
                            // keeps only its offset (on the 0–255 scale), so every pixel gets the
                            // same constant color whatever the drawable's own color. The alpha row passes source alpha
                            // through unchanged, so the icon's shape survives as a flat
                            // silhouette.
                            val tinteRojo = ColorMatrixColorFilter(
                                ColorMatrix(
                                    floatArrayOf(
                                        0f, 0f, 0f, 0f, 225f,
                                        0f, 0f, 0f, 0f, 47f,
                                        0f, 0f, 0f, 0f, 47f,
                                        0f, 0f, 0f, 1f, 0f,
                                    )
                                )
                            )
                            // Image is used rather than Icon, so the painter is drawn with only
                            // the colour filter above and not with a content-colour tint.
                            androidx.compose.foundation.Image(
                                painter = asset,
                                contentDescription = null,
                                colorFilter = tinteRojo,
                                modifier = Modifier.size(14.dp),
                            )
                        }
                    }
                }
            }
        }
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        )

        // Branch order matters: cargando is checked first, so a retry shows the spinner even if an
        // old error is still set, and the error comes before the content so a stale account is not
        // shown next to it; with no flag set and a null account, only the header is drawn.
        when {
            viewModel.cargando -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            viewModel.mensajeError != null -> {
                Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The no-open-shift error gets its own strip with a button that calls
                        // onAbrirTurno; any other error is shown as plain red text.
                        if (esErrorSinTurno(viewModel.mensajeError)) {
                            // The elvis only satisfies the nullable type, because this branch is
                            // reached only when mensajeError is non-null.
                            FranjaErrorSinTurno(viewModel.mensajeError ?: "", onAbrirTurno)
                        } else {
                            Text(
                                text = viewModel.mensajeError ?: "",
                                color = fiushDanger,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Spacer(Modifier.height(16.dp))
                        // Retry reloads with the same cuentaId, going through cargarCuenta just as
                        // the first load did.
                        Button(onClick = { viewModel.cargarCuenta(cuentaId) }) {
                            Text(stringResource(R.string.mesas_reintentar))
                        }
                    }
                }
            }
            else -> viewModel.cuenta?.let { detalle ->
                ContenidoCuenta(detalle = detalle, model = viewModel, onAbrirTurno = onAbrirTurno)
            }
        }
    }

    // The blocked dialog only has an OK button, which clears the flag; it never calls the delete.
    if (eliminarBloqueado) {
        AlertDialog(
            onDismissRequest = { eliminarBloqueado = false },
            confirmButton = {
                TextButton(onClick = { eliminarBloqueado = false }) {
                    Text(stringResource(R.string.detalle_mesa_ok))
                }
            },
            icon = {
                Icon(
                    painterResource(R.drawable.ic_trash),
                    contentDescription = null,
                    tint = fiushDanger,
                )
            },
            title = { Text(stringResource(R.string.detalle_mesa_no_eliminable)) },
            text = { Text(stringResource(R.string.detalle_mesa_eliminar_bloqueado_msg)) },
        )
    }

    // Confirming clears the flag first, so the dialog closes, and then asks the view model to
    // delete, passing onVolver so it can leave the screen afterwards.
    if (confirmandoEliminar) {
        AlertDialog(
            onDismissRequest = { confirmandoEliminar = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmandoEliminar = false
                    viewModel.eliminarCuenta(onVolver)
                }) { Text(stringResource(R.string.detalle_mesa_eliminar), color = fiushDanger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmandoEliminar = false }) { Text(stringResource(R.string.carrito_cancelar)) }
            },
            title = { Text(stringResource(R.string.detalle_mesa_eliminar_titulo)) },
            text = { Text(stringResource(R.string.detalle_mesa_eliminar_msg)) },
        )
    }
}

/**
 * Body of a loaded account: a scrolling column for the client, the search and the items, above a
 * fixed bottom bar that stays visible. It reads detalle for data and model for status flags and
 * actions.
 */
@Composable
private fun ContenidoCuenta(
    detalle: CuentaDetalle,
    model: DetalleCuentaViewModel,
    onAbrirTurno: () -> Unit = {},
) {
    // The outer column splits height between the weighted scroll area and the bottom bar, which
    // sits outside the scroll.
    Column(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 4.dp, vertical = 12.dp),
        ) {
            // Fila superior: cliente + buscar cliente
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.detalle_mesa_cliente_titulo),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.width(10.dp))
                // The permission only controls the open and cancel buttons; the search field
                // itself follows model.mostrandoBuscadorCliente.
                val puedeTerceros = Permisos.puede("terceros_ver")
                // The measured width of the client box is kept so the results popup can match it.
                var anchoClientePx by remember { mutableIntStateOf(0) }
                val densityClienteLocal = LocalDensity.current
                val focusBuscarCliente = remember { FocusRequester() }
                // Keyed on the search flag, so it runs on each toggle but only requests focus when
                // the search is opening.
                LaunchedEffect(model.mostrandoBuscadorCliente) {
                    if (model.mostrandoBuscadorCliente) focusBuscarCliente.requestFocus()
                }
                // The width is written on every layout pass, and it is 0 until the first layout,
                // so the popup width starts at 0 dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .onGloballyPositioned { anchoClientePx = it.size.width },
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (model.mostrandoBuscadorCliente) {
                        CampoBuscarArticulo(
                            value = model.textoBusquedaCliente,
                            onValueChange = model::alCambiarBusquedaCliente,
                            foco = focusBuscarCliente,
                            pista = stringResource(R.string.detalle_mesa_buscar_cliente_pista),
                        )
                        // Results appear only after two non-blank characters: " a " trims to
                        // length 1 and shows nothing, while "ab" shows the popup.
                        if (model.textoBusquedaCliente.trim().length >= 2) {
                            // The popup's top is placed 44 dp below the box's top, so it opens
                            // under a field of that height.
                            val alturaCampoPx = with(densityClienteLocal) { 44.dp.roundToPx() }
                            // A non-focusable popup lets the text field keep focus and the
                            // keyboard, and with dismissOnClickOutside off it closes only when the
                            // text drops below the limit or the search closes.
                            Popup(
                                alignment = Alignment.TopStart,
                                offset = IntOffset(0, alturaCampoPx),
                                properties = PopupProperties(
                                    focusable = false,
                                    dismissOnClickOutside = false,
                                ),
                            ) {
                                ResultadosBusquedaCliente(
                                    resultados = model.resultadosBusquedaCliente,
                                    clientesDisponible = model.clientesDisponible,
                                    onSeleccionar = model::seleccionarCliente,
                                    ancho = with(densityClienteLocal) { anchoClientePx.toDp() },
                                )
                            }
                        }
                    } else {
                        // With the search closed, the current client name is shown, or the default
                        // label when clienteNombre is null; it is cut to one line with an
                        // ellipsis.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                        ) {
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
                // Open and cancel swap places according to the same flag that swaps the field and
                // the name display.
                if (puedeTerceros) {
                    Spacer(Modifier.width(8.dp))
                    if (model.mostrandoBuscadorCliente) {
                        OutlinedButton(onClick = model::cerrarBuscadorCliente) {
                            Text(stringResource(R.string.detalle_mesa_cancelar_cliente))
                        }
                    } else {
                        OutlinedButton(onClick = model::abrirBuscadorCliente) {
                            Text(stringResource(R.string.detalle_mesa_buscar_cliente))
                        }
                    }
                }
            }

            // Buscador de articulos
            Spacer(Modifier.height(10.dp))
            // Same measure-and-popup pattern as the client search, for articles.
            var anchoBusquedaPx by remember { mutableIntStateOf(0) }
            val densityBusquedaLocal = LocalDensity.current
            val focusBuscar = remember { FocusRequester() }
            Box(
                modifier = Modifier.onGloballyPositioned { anchoBusquedaPx = it.size.width },
                contentAlignment = Alignment.TopStart,
            ) {
                // focusBuscar is also used after a note is saved, to put the cursor back in this
                // field.
                CampoBuscarArticulo(
                    value = model.textoBusquedaArticulo,
                    onValueChange = model::alCambiarBusquedaArticulo,
                    foco = focusBuscar,
                )
                // Article results need three trimmed characters, one more than client results.
                if (model.textoBusquedaArticulo.trim().length >= 3) {
                    val alturaCampoPx = with(densityBusquedaLocal) { 44.dp.roundToPx() }
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(0, alturaCampoPx),
                        properties = PopupProperties(
                            focusable = false,
                            dismissOnClickOutside = false,
                        ),
                    ) {
                        ResultadosBusquedaArticulo(
                            resultados = model.resultadosBusquedaArticulo,
                            catalogoDisponible = model.catalogoDisponible,
                            onSeleccionar = model::agregarArticulo,
                            ancho = with(densityBusquedaLocal) { anchoBusquedaPx.toDp() },
                        )
                    }
                }
            }
            // Errors from adding an article are shown under the search field, apart from
            // mensajeError, so the content stays on screen.
            if (model.mensajeErrorAgregar != null) {
                if (esErrorSinTurno(model.mensajeErrorAgregar)) {
                    FranjaErrorSinTurno(model.mensajeErrorAgregar ?: "", onAbrirTurno)
                } else {
                    Text(
                        model.mensajeErrorAgregar ?: "",
                        color = fiushDanger,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }

            Spacer(Modifier.height(14.dp))

            // Items
            if (detalle.articulos.isEmpty()) {
                // An empty item list shows a hint in place of rows; the price dialog below cannot
                // open then.
                Text(
                    stringResource(R.string.detalle_mesa_sin_articulos),
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            } else {
                // Open editors are tracked by item id, so at most one row shows its note and at
                // most one has a price dialog; the state lives in this else branch and is
                // discarded when the list becomes empty.
                var itemConNotaAbierta by remember { mutableStateOf<Int?>(null) }
                var itemConPrecioAbierto by remember { mutableStateOf<Int?>(null) }
                // The special-price permission is read once per composition and shared by all
                // rows.
                val puedePrecioEspecial = Permisos.puede("pedido_precio_especial")
                // Tapping the note toggle on the open row closes it, and on another row moves the
                // editor there. Saving a note sends soloUnaUnidad only when "all units" is not
                // chosen and the truncated quantity is above 1: quantity 3.0 gives true, while 1.0
                // and 1.5 (toInt 1) give false. It then closes the editor and refocuses the
                // article search. A price tap handler is passed only for unconfirmed,
                // non-temporary rows with the permission; otherwise null is passed.
                detalle.articulos.forEach { p ->
                    FilaItemPedido(
                        item = p,
                        esTemporal = model.esTemporal(p),
                        notaAbierta = itemConNotaAbierta == p.id,
                        onAlternarNota = { itemConNotaAbierta = if (itemConNotaAbierta == p.id) null else p.id },
                        onGuardarNota = { texto, todas ->
                            model.guardarComentario(p, texto, soloUnaUnidad = !todas && p.cantidad.toInt() > 1)
                            itemConNotaAbierta = null
                            focusBuscar.requestFocus()
                        },
                        onCambiarCantidad = { delta -> model.cambiarCantidad(p, delta) },
                        onEliminar = { model.eliminarItem(p) },
                        puedeAnularConfirmado = Permisos.puede("pedido_anular_confirmado"),
                        onTocarPrecio = if (puedePrecioEspecial && !p.confirmado &&
                            !model.esTemporal(p)
                        ) {
                            { itemConPrecioAbierto = p.id }
                        } else null,
                    )
                    Spacer(Modifier.height(2.dp))
                }
                // The dialog is shown for the row whose id matches; if no row matches, because the
                // id is null or the row was removed, no dialog is drawn. Saving calls fijarPrecio
                // and then closes it.
                detalle.articulos.firstOrNull { it.id == itemConPrecioAbierto }?.let { it ->
                    DialogoPrecioEspecial(
                        nombreArticulo = it.nombre,
                        precioUnitarioBase = it.precioUnitario,
                        onCerrar = { itemConPrecioAbierto = null },
                        onGuardar = { n ->
                            model.fijarPrecio(it, n)
                            itemConPrecioAbierto = null
                        },
                    )
                }
            }
        }

        // Botones acción + total: siempre visibles al fondo, fuera del scroll
        Surface(color = MaterialTheme.colorScheme.background) {
            // This bar is outside the scroll area, so the total and actions stay visible whatever
            // the list length.
            Column(Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp)) {
                HorizontalDivider(modifier = Modifier.padding(bottom = 4.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.detalle_mesa_total), style = MaterialTheme.typography.titleMedium)
                    // The total comes from detalle.total as given; it is only formatted here, not
                    // summed from the rows.
                    Text(
                        formatoMoneda(detalle.total),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }

                Spacer(Modifier.height(14.dp))

                // Charging needs the permission, at least one item and nothing left unconfirmed:
                // two items with one still unconfirmed keep the button disabled until the account
                // is confirmed.
                val puedeCobrar = Permisos.puede("caja_rapida_cobrar") &&
                    detalle.articulos.isNotEmpty() && !model.hayAlgoSinConfirmar

                // The charge modal at the bottom of this function appears whenever
                // model.estadoCobro is non-null.
                Button(
                    onClick = model::abrirCobro,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = puedeCobrar,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = fiushMesaLibre,
                        contentColor = Color.Black,
                    ),
                ) {
                    Text(stringResource(R.string.detalle_mesa_cobrar), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                }

                Spacer(Modifier.height(10.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Printing the pre-bill needs items and is disabled while a print is running,
                    // so taps cannot start a second print.
                    BotonAccionOutline(
                        texto = stringResource(R.string.detalle_mesa_imprimir),
                        icono = R.drawable.ic_impresora,
                        color = fiushAzulInfo,
                        modifier = Modifier.weight(1f),
                        habilitado = detalle.articulos.isNotEmpty() && !model.imprimiendoPrecuenta,
                        onClick = model::imprimirPrecuenta,
                    )
                    // Confirm is enabled only while something is unconfirmed and no confirmation
                    // is running, the opposite condition to the charge button's
                    // hayAlgoSinConfirmar check.
                    BotonAccionOutline(
                        texto = stringResource(R.string.detalle_mesa_confirmar),
                        icono = R.drawable.ic_check,
                        color = fiushMesaLibre,
                        modifier = Modifier.weight(1f),
                        habilitado = model.hayAlgoSinConfirmar && !model.confirmando,
                        onClick = model::confirmarCuenta,
                    )
                }

                // The info text clears itself after 2500 ms. The effect is keyed on the text, so a
                // different message restarts the timer but the same text set again does not. If
                // the message becomes null first, the effect leaves composition and is cancelled.
                model.mensajeInfo?.let {
                    LaunchedEffect(it) {
                        delay(2500)
                        model.limpiarMensajeInfo()
                    }
                    Text(
                        it,
                        color = fiushMesaLibre,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }

    // The charge modal is drawn after the column, on top of the content, and each of its callbacks
    // goes straight to the view model.
    model.estadoCobro?.let {
        ModalCobroDialog(
            estado = it,
            onCerrar = model::cerrarCobro,
            onTocarFactura = model::tocarBotonFactura,
            onResolverImprimir = model::resolverPreguntaImprimir,
        )
    }
}
