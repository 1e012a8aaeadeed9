/*
 * Screen for counter sales that use no table. MostradorScreen asks MostradorViewModel to load the
 * open accounts when it first enters composition. It then shows one of three states from the view
 * model's fields: a spinner, an error with a retry button, or the account list. One permission
 * hides everything below the top bar, and a second decides whether the new-account buttons appear.
 * ContenidoCuentas falls back to EstadoVacio on an empty list; otherwise it draws a header and a
 * keyed lazy list of FilaCuenta rows. The new-account dialog reads and writes view-model state
 * only, and its create action passes onAbrirCuenta to crearCuenta as the callback.
 */
package com.norrorix.app.feature.mostrador

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.CuentaResumen
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.tutorial.GestorTutorial
import com.norrorix.app.core.tutorial.SeccionTutorial
import com.norrorix.app.ui.components.AvisoPedido
import com.norrorix.app.ui.components.BotonMenuOpciones
import com.norrorix.app.ui.components.BotonPerfil
import com.norrorix.app.ui.components.carrito.formatoMoneda
import com.norrorix.app.ui.components.tutorial.ItemTutorial
import com.norrorix.app.ui.components.tutorial.TutorialDialog
import com.norrorix.app.ui.theme.fiushDanger
import com.norrorix.app.ui.theme.fiushMesaOcupada
import com.norrorix.app.ui.theme.fiushNaranja

/**
 * El Mostrador — ventas "sin mesa": lista las cuentas abiertas con su total.
 *
 * Al seleccionar una cuenta se invoca [onAbrirCuenta].
 */
@Composable
fun MostradorScreen(
    onIrAMesas: () -> Unit,
    onIrADomicilios: () -> Unit,
    onAbrirCuenta: (idCuenta: Int) -> Unit = {},
    onAbrirDomicilio: (idPedido: Int) -> Unit = {},
    onIrALaVenta: (modo: Int) -> Unit = {},
    onIrAPerfil: () -> Unit,
    onIrAOpcion: (ruta: String?, etiqueta: String) -> Unit = { _, _ -> },
    onCerrarSesion: () -> Unit,
    viewModel: MostradorViewModel = viewModel()
) {
    val context = LocalContext.current
    // remember means GestorTutorial.debeMostrar is only read on first composition. Dismissing
    // marks the section as seen for later visits and hides the dialog for the rest of this one.
    var mostrarTutorial by remember { mutableStateOf(GestorTutorial.debeMostrar(context, SeccionTutorial.MOSTRADOR)) }

    // With the Unit key the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.cargarCuentas() }

    if (mostrarTutorial) {
        // The dialog is composed before the permission check, so it can show even to a user who
        // lacks the caja_rapida_ver permission.
        TutorialDialog(
            titulo = "Caja Rápida / Mostrador",
            subtitulo = "Ventas directas y clientes de paso",
            items = listOf(
                ItemTutorial(1, "Ventas sin Mesa", "Ideal para cobros en barra, clientes al paso o pedidos para llevar que no ocupan una mesa física."),
                ItemTutorial(2, "Crear Nueva Cuenta", "Toca '+ Nueva cuenta' e ingresa el nombre o identificador para abrir un carrito de venta rápido."),
                ItemTutorial(3, "Cuentas en Espera", "En esta lista ves todas las órdenes abiertas con su total acumulado para retomarlas en cualquier momento."),
                ItemTutorial(4, "Facturación Inmediata", "Accede a la cuenta para agregar los productos deseados y procesar el cobro al instante.")
            ),
            textoBoton = "¡Entendido! Ir a Caja Rápida",
            onDismiss = {
                GestorTutorial.marcarVisto(context, SeccionTutorial.MOSTRADOR)
                mostrarTutorial = false
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // Píldoras de navegación superior: MESAS / DOMICILIOS / CAJA RÁPIDA;
        // aviso de pedidos, perfil y menú a la derecha.
        TopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PestanaNav("MESAS", activa = false, onClick = onIrAMesas)
                    PestanaNav("DOMICILIOS", activa = false, onClick = onIrADomicilios)
                    // The active pill's click does nothing, because its content is already on
                    // screen.
                    PestanaNav("CAJA RÁPIDA", activa = true, onClick = { })
                }
            },
            actions = { AvisoPedido(onAbrirDomicilio, onIrALaVenta); BotonPerfil(onIrAPerfil); BotonMenuOpciones(onIrAOpcion, onCerrarSesion) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
        )
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))

        // Permissions are read again on every recomposition. The return below only leaves the
        // Column lambda, so the dialog check after the Column still runs.
        if (!Permisos.puede("caja_rapida_ver")) {
            // Sin permiso de ver la caja rápida solo se muestra el aviso.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.mostrador_sin_permiso),
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.padding(24.dp),
                    textAlign = TextAlign.Center
                )
            }
            return@Column
        }

        val puedeGestionar = Permisos.puede("caja_rapida_gestionar")
        // Order decides priority: while cargando is true the spinner hides any error, and an error
        // hides the list.
        when {
            viewModel.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            viewModel.mensajeError != null -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // mensajeError is read again here, and Kotlin cannot smart-cast another
                    // class's property. The elvis supplies a non-null String.
                    Text(viewModel.mensajeError ?: "", color = fiushDanger, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Retry calls the same loader as the first-composition effect.
                    Button(onClick = { viewModel.cargarCuentas() }) { Text("Reintentar") }
                }
            }
            else -> ContenidoCuentas(
                cuentas = viewModel.cuentas,
                puedeGestionar = puedeGestionar,
                onSeleccionar = onAbrirCuenta,
                onNueva = { viewModel.abrirCrearCuenta() }
            )
        }
    }

    // This sits outside the Column so the dialog overlays whichever state is shown.
    if (viewModel.mostrandoCrearCuenta) {
        DialogoNuevaCuenta(viewModel, onCreada = onAbrirCuenta)
    }
}

/** Píldora del menú superior (MESAS / DOMICILIOS / CAJA RÁPIDA). */
@Composable
private fun PestanaNav(texto: String, activa: Boolean, onClick: () -> Unit) {
    val forma = RoundedCornerShape(8.dp)
    // The active pill uses primary at 20% for its fill, 50% for its border and full strength for
    // its text. Inactive pills use muted surface and onSurface tints.
    val fondo = if (activa) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)
        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f)
    val borde = if (activa) MaterialTheme.colorScheme.primary.copy(alpha = 0.50f)
        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f)
    val color = if (activa) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
    // Surface with onClick makes the whole pill clickable. The border uses the same shape so its
    // corners follow the rounded fill.
    Surface(
        onClick = onClick,
        shape = forma,
        color = fondo,
        modifier = Modifier.border(1.dp, borde, forma)
    ) {
        Text(texto, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp))
    }
}

@Composable
private fun ContenidoCuentas(
    cuentas: List<CuentaResumen>,
    puedeGestionar: Boolean,
    onSeleccionar: (idCuenta: Int) -> Unit,
    onNueva: () -> Unit
) {
    // With no accounts, the empty-state view replaces the title bar, header and list completely.
    if (cuentas.isEmpty()) {
        EstadoVacio(puedeGestionar, onNueva)
        return
    }
    Column(Modifier.fillMaxSize()) {
        // Barra compacta: título + botón de nueva cuenta.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Cuentas abiertas",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.90f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Without the caja_rapida_gestionar permission, only the title remains in this bar.
            if (puedeGestionar) {
                Button(
                    onClick = onNueva,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) { Text("+ Nueva cuenta") }
            }
        }
        // Encabezado de columnas
        EncabezadoCuentas()
        HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f))
        // Lista scrollable de cuentas
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by id keeps each row's identity when the list changes order. Compose's lazy
            // lists reject duplicate keys, so every id in cuentas must be unique.
            items(cuentas, key = { it.id }) { cuenta ->
                FilaCuenta(cuenta, onClick = { onSeleccionar(cuenta.id) })
            }
        }
    }
}

@Composable
private fun EncabezadoCuentas() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) takes all the width TOTAL leaves, pushing TOTAL to the right edge. This
        // matches how FilaCuenta lays out its name and amount.
        Text(
            "CUENTA",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "TOTAL",
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
internal fun FilaCuenta(cuenta: CuentaResumen, onClick: () -> Unit) {
    // An account with zero items shows a dash instead of an amount. It always takes the orange
    // color, even if tieneConfirmados is true; for example, 0 items with confirmed entries still
    // gives fiushNaranja.
    val vacia = cuenta.articulosTotal == 0
    // Color del total: "ocupada" si hay algo confirmado, naranja en cualquier otro caso.
    val colorBase = if (!vacia && cuenta.tieneConfirmados) fiushMesaOcupada
        else fiushNaranja
    // The row tint is the total's color at 10% alpha, so a row with confirmed items is tinted
    // differently from one without.
    val fondoFila = colorBase.copy(alpha = 0.10f)

    Surface(
        onClick = onClick,
        color = fondoFila,
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null, empty or whitespace-only client name such as "  " falls back to referencia.
            Text(
                cuenta.clienteNombre?.takeIf { it.isNotBlank() } ?: cuenta.referencia,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(8.dp))
            // Unweighted children are measured before weighted ones. The total gets its full width
            // first, and the weighted name is the one cut with an ellipsis when space runs short.
            Text(
                if (vacia) "—" else formatoMoneda(cuenta.total),
                color = colorBase,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun EstadoVacio(puedeGestionar: Boolean, onNueva: () -> Unit) {
    Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The message comes from string resources, while the button label below is a literal.
            Text(
                stringResource(R.string.mostrador_sin_cuentas),
                color = MaterialTheme.colorScheme.secondary,
                textAlign = TextAlign.Center
            )
            // The spacer lives inside the permission check, so no gap is left when the button is
            // hidden.
            if (puedeGestionar) {
                Spacer(Modifier.height(16.dp))
                Button(onClick = onNueva) { Text("+ Nueva cuenta") }
            }
        }
    }
}

@Composable
private fun DialogoNuevaCuenta(viewModel: MostradorViewModel, onCreada: (Int) -> Unit) {
    // Tapping outside the dialog and pressing Cancel both go through cerrarCrearCuenta, so all
    // closing is decided by the view model.
    AlertDialog(
        onDismissRequest = { viewModel.cerrarCrearCuenta() },
        confirmButton = {
            TextButton(
                enabled = viewModel.referenciaNuevaCuenta.isNotBlank() && !viewModel.creandoCuenta,
                onClick = { viewModel.crearCuenta(onCreada) }
            ) { Text("Crear") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.cerrarCrearCuenta() }) { Text("Cancelar") }
        },
        title = { Text("Nueva cuenta") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The field locks while an account is being created. No keyboardActions are set,
                // so the Done key does not call crearCuenta.
                OutlinedTextField(
                    value = viewModel.referenciaNuevaCuenta,
                    onValueChange = { viewModel.alCambiarReferenciaNuevaCuenta(it) },
                    enabled = !viewModel.creandoCuenta,
                    placeholder = { Text("Nombre o referencia") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
                )
                // The error line and its spacer take no space until the view model sets
                // mensajeErrorCrearCuenta.
                if (viewModel.mensajeErrorCrearCuenta != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        viewModel.mensajeErrorCrearCuenta ?: "",
                        color = fiushDanger,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}
