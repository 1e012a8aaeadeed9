/*
 * Renders the restaurant lobby: a top bar with three mode chips and action buttons, an optional
 * no-shift banner, and a body that shows a loading, floor, error or empty state depending on
 * LobbyViewModel fields. On first composition the floors are loaded and the cash shift is checked,
 * unless the restaurant is still starting up. While iniciandoRestaurante is true, a startup
 * animation is drawn over everything. ContenidoPisos keeps the selected floor in the view model
 * and a grid-or-plan toggle in local state. In grid mode tables are drawn as TarjetaMesa tiles,
 * and in plan mode PlanoSalon places TarjetaMesaPlano cards by percentage coordinates; both mark a
 * table as occupied when articulosTotal > 0.
 */
package com.norrorix.app.feature.lobby

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ViewList
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MesaResumen
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.tutorial.GestorTutorial
import com.norrorix.app.core.tutorial.SeccionTutorial
import com.norrorix.app.ui.arranque.AnimacionInicioRestaurante
import com.norrorix.app.ui.components.AvisoPedido
import com.norrorix.app.ui.components.BannerSinTurno
import com.norrorix.app.ui.components.BotonMenuOpciones
import com.norrorix.app.ui.components.BotonPerfil
import com.norrorix.app.ui.components.ModalSinTurnoDialog
import com.norrorix.app.ui.components.tutorial.ItemTutorial
import com.norrorix.app.ui.components.tutorial.TutorialDialog
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushMesaLibre
import com.norrorix.app.ui.theme.FiushMesaOcupada

/**
 * The screen reads view model state and calls cargarPisos, verificarTurno and
 * descartarModalSinTurno, plus seleccionarPiso through ContenidoPisos; every navigation goes out
 * through the callbacks. Only onAbrirMesa and onCerrarSesion are required. The others default to
 * no-ops, so a caller that leaves out onIrADomicilios or onIrAMostrador gets a chip that can be
 * tapped but does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LobbyScreen(
    onAbrirMesa: (mesa: MesaResumen) -> Unit,
    onIrADomicilios: () -> Unit = {},
    onAbrirDomicilio: (facturaId: Int) -> Unit = {},
    onIrALaVenta: (ventaId: Int) -> Unit = {},
    onIrAMostrador: () -> Unit = {},
    onIrAPerfil: () -> Unit = {},
    onIrAOpcion: (clave: String?, titulo: String) -> Unit = { _, _ -> },
    onAbrirTurno: () -> Unit = {},
    onCerrarSesion: () -> Unit,
    viewModel: LobbyViewModel = viewModel()
) {
    // The same context is used to ask GestorTutorial whether to show the tutorial and, later, to
    // mark it as seen when the dialog closes.
    val context = LocalContext.current
    // debeMostrar is read only once, because of remember. On close the local flag is set to false,
    // so the dialog disappears at once without asking GestorTutorial again.
    var mostrarTutorial by remember { mutableStateOf(GestorTutorial.debeMostrar(context, SeccionTutorial.LOBBY)) }

    // Keyed on Unit, so it runs once when the screen enters composition and not on recompositions.
    // If startup is in progress at that moment this effect loads nothing, and it does not run
    // again when the flag later turns false.
    LaunchedEffect(Unit) {
        // Mientras se inicia el restaurante no se dispara la carga.
        if (!viewModel.iniciandoRestaurante) {
            // The first load passes true, while both retry buttons call cargarPisos() with its
            // default argument.
            viewModel.cargarPisos(true)
            viewModel.verificarTurno()
        }
    }

    // Tutorial de Mesas y Pedidos (Lobby)
    if (mostrarTutorial && !viewModel.iniciandoRestaurante) {
        // The tutorial waits for startup to end so it never appears together with the startup
        // animation. Its onCerrar is the only place in this screen that calls marcarVisto.
        TutorialDialog(
            tituloSuperior = "Bienvenido al Lobby",
            subtituloSuperior = "El mapa de operación en vivo de tu restaurante",
            pasos = listOf(
                ItemTutorial(
                    numero = 1,
                    titulo = "Salones y Mesas en Vivo",
                    descripcion = "Cada tarjeta muestra una mesa física. Verde significa mesa libre y morado indica mesa con cuenta abierta y pedidos."
                ),
                ItemTutorial(
                    numero = 2,
                    titulo = "Toma de Pedidos y Cobro",
                    descripcion = "Toca cualquier mesa para abrir su ficha, agregar artículos del catálogo, notas de cocina y cobrar."
                ),
                ItemTutorial(
                    numero = 3,
                    titulo = "Domicilios y Caja Rápida",
                    descripcion = "En la barra superior puedes alternar a Domicilios para despachos o Caja Rápida para ventas de mostrador."
                ),
                ItemTutorial(
                    numero = 4,
                    titulo = "Menú y Turnos de Caja",
                    descripcion = "El botón de menú arriba a la derecha te da acceso a aperturas/cierres de turno, reportes y opciones."
                )
            ),
            textoCerrar = "¡Entendido! Explorar Lobby",
            onCerrar = {
                GestorTutorial.marcarVisto(context, SeccionTutorial.LOBBY)
                mostrarTutorial = false
            }
        )
    }

    // Aviso cuando no hay turno de caja abierto.
    if (viewModel.mostrarModalSinTurno) {
        // Both actions dismiss the modal through the view model. "Open cash" dismisses first and
        // then forwards to onAbrirTurno.
        ModalSinTurnoDialog(
            onAbrirCaja = {
                viewModel.descartarModalSinTurno()
                onAbrirTurno()
            },
            onCerrar = { viewModel.descartarModalSinTurno() }
        )
    }

    // A Box is used because later children are drawn above earlier ones, which lets the startup
    // animation cover the whole Column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // The title slot holds three mode chips spaced 6 dp apart. The action slot holds the
            // order notice, the profile button and the options menu.
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // This chip stands for the current screen. Its onClick is empty and it
                        // uses primary-tinted colors, while the other two chips use neutral
                        // surfaceVariant colors and navigate away.
                        Surface(
                            onClick = {},
                            modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                        ) {
                            Row(
                                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // contentDescription is null because the text next to it already
                                // names the chip.
                                Icon(Icons.Outlined.RestaurantMenu, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(stringResource(R.string.lobby_mesas), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                        }
                        // Navigates to deliveries through onIrADomicilios.
                        Surface(
                            onClick = onIrADomicilios,
                            modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                        ) {
                            Row(
                                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Outlined.LocalShipping, null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(stringResource(R.string.lobby_domicilios), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                        }
                        // Navigates to the counter screen through onIrAMostrador.
                        Surface(
                            onClick = onIrAMostrador,
                            modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                            shape = RoundedCornerShape(8.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                        ) {
                            Row(
                                Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(Icons.Outlined.Storefront, null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(stringResource(R.string.lobby_mostrador), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                        }
                    }
                },
                actions = {
                    AvisoPedido(onAbrirDomicilio, onIrALaVenta)
                    BotonPerfil(onIrAPerfil)
                    BotonMenuOpciones(onIrAOpcion, onCerrarSesion)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )

            // A faint 1 dp line separates the bar from the content below.
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))

            // Only a value equal to false shows the banner. Any other value, including null if the
            // field is nullable, hides it.
            if (viewModel.hayTurnoAbierto == false) {
                BannerSinTurno(onAbrirTurno)
            }

            when {
                // Mientras se completa el inicio automático del restaurante no se
                // muestra el spinner ni el error; solo la animación de inicio.
                viewModel.cargando && !viewModel.iniciandoRestaurante -> EstadoCargando()
                // Branches are checked in order. While cargando is true outside startup, the
                // spinner replaces the body even if floors are already loaded. Otherwise any
                // loaded floors are shown, and an error then appears as a strip inside them. With
                // startup active, no floors and no load running, the else branch shows the empty
                // state under the overlay.
                viewModel.pisos.isNotEmpty() -> ContenidoPisos(viewModel, onAbrirMesa)
                // The full-screen error appears only when there are no floors. The elvis fallback
                // exists only because mensajeError is read a second time and needs a non-null
                // value.
                viewModel.mensajeError != null && !viewModel.iniciandoRestaurante ->
                    EstadoError(viewModel.mensajeError ?: "", onReintentar = { viewModel.cargarPisos() })
                else -> EstadoVacio()
            }
        }

        // Animación de inicio de restaurante sobre el contenido.
        if (viewModel.iniciandoRestaurante) {
            // This branch runs only while the flag is true, so visible always receives true here.
            // Progress and step text come straight from the view model on every recomposition.
            AnimacionInicioRestaurante(
                visible = viewModel.iniciandoRestaurante,
                progreso = viewModel.progresoInicio,
                pasoActualTexto = viewModel.pasoInicioTexto
            )
        }
    }
}

/**
 * Precondition: pisos must not be empty, because pisos.first() throws on an empty list. The only
 * caller reaches this function from the isNotEmpty branch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContenidoPisos(viewModel: LobbyViewModel, onAbrirMesa: (MesaResumen) -> Unit) {
    // El piso seleccionado se busca por id; si no existe, se usa el primero.
    val seleccionado = viewModel.pisos.firstOrNull { it.id == viewModel.pisoSeleccionadoId } ?: viewModel.pisos.first()
    // indexOf normally finds seleccionado because it was taken from the same list, and
    // coerceAtLeast guards against -1. Example: floor ids [3, 7] with pisoSeleccionadoId 9 fall
    // back to floor 3, at index 0.
    val idxSeleccionado = viewModel.pisos.indexOf(seleccionado).coerceAtLeast(0)
    // Alterna entre la vista de lista (grid) y el plano del salón.
    var modoPlano by remember { mutableStateOf(false) }

    // Si hay error pero ya hay pisos, se avisa sin ocultarlos.
    viewModel.mensajeError?.let { error ->
        FranjaErrorRecarga(error, onReintentar = { viewModel.cargarPisos() })
    }

    // This rounded card holds the floor tabs and the view toggle.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    ) {
        // The tab row takes the remaining width through weight(1f), which keeps the toggle pinned
        // at the right end.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // The bounds check stops the indicator from indexing past tabPositions when the list
            // holds fewer entries than the selected index. In that case no indicator is drawn.
            ScrollableTabRow(
                selectedTabIndex = idxSeleccionado,
                modifier = Modifier.weight(1f),
                containerColor = Color.Transparent,
                edgePadding = 4.dp,
                indicator = { tabPositions ->
                    if (idxSeleccionado < tabPositions.size) {
                        TabRowDefaults.SecondaryIndicator(
                            Modifier.tabIndicatorOffset(tabPositions[idxSeleccionado]),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                },
                divider = {}
            ) {
                // There is one tab per floor, in list order. Selection is decided by comparing
                // ids, and clicks go through seleccionarPiso, so the chosen floor is stored in the
                // view model rather than here.
                viewModel.pisos.forEachIndexed { i, p ->
                    val esActual = p.id == seleccionado.id
                    // When a tab becomes selected, its new label fades in over 320 ms while
                    // sliding up from a quarter of its height below. The old label fades out
                    // upward in 160 ms, and deselection reverses both directions. Example: a 40 px
                    // tall label moves by 10 px.
                    Tab(
                        selected = esActual,
                        onClick = { viewModel.seleccionarPiso(p.id) },
                        interactionSource = remember { MutableInteractionSource() },
                        text = {
                            AnimatedContent(
                                targetState = esActual,
                                transitionSpec = {
                                    (fadeIn(tween(320)) + slideInVertically(tween(320)) { h -> if (targetState) h / 4 else -(h / 4) }) togetherWith
                                    (fadeOut(tween(160)) + slideOutVertically(tween(160)) { h -> if (targetState) -(h / 4) else h / 4 })
                                },
                                label = "tabLabelAnim"
                            ) { sel ->
                                Text(
                                    p.nombre,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                    color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    )
                }
            }
            // Tapping flips modoPlano. The colors and the content description follow the current
            // mode, and the description names the view a tap switches to.
            Surface(
                onClick = { modoPlano = !modoPlano },
                shape = RoundedCornerShape(10.dp),
                color = if (modoPlano) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                modifier = Modifier
                    .padding(end = 6.dp)
                    .border(
                        1.dp,
                        if (modoPlano) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
                        else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                        RoundedCornerShape(10.dp)
                    )
            ) {
                // size(22.dp) comes before padding(8.dp), so the padding is taken from inside the
                // 22 dp. That leaves 6 dp for the glyph itself.
                Icon(
                    imageVector = if (modoPlano) Icons.Outlined.GridView else Icons.AutoMirrored.Outlined.ViewList,
                    contentDescription = if (modoPlano) "Ver lista" else "Ver plano",
                    tint = if (modoPlano) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.15f),
                    modifier = Modifier.size(22.dp).padding(8.dp)
                )
            }
        }
    }

    // Permisos.puede is checked on every recomposition of ContenidoPisos. The result only decides
    // whether the extra add-table tile is appended to the grid.
    val puedeAdministrar = Permisos.puede("mesas_administrar")

    // modoPlano lives in remember inside this composable. It goes back to the grid whenever
    // ContenidoPisos leaves composition, for example when the loading branch replaces it.
    if (modoPlano) {
        // Only the selected floor's tables are placed on the plan.
        PlanoSalon(seleccionado.mesas, onAbrirMesa)
    } else {
        // Adaptive fits as many columns of at least 92 dp as the width allows, counting the 10 dp
        // gaps. Example: a 360 dp width minus 28 dp of padding leaves 332 dp. (332 + 10) / (92 +
        // 10) gives 3 columns of about 104 dp each.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(92.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Keys must be unique within the grid, so numero must not repeat on one floor, because
            // duplicate keys make the lazy grid throw. The add tile uses a String key, so it can
            // never collide with these Int keys.
            items(seleccionado.mesas, key = { it.numero }) { mesa ->
                TarjetaMesa(
                    mesa = mesa,
                    onClick = { onAbrirMesa(mesa) },
                    onEliminar = {}
                )
            }
            if (puedeAdministrar) {
                item(key = "agregar_mesa") {
                    // The context is read inside the item because LocalContext can only be read
                    // from composable code.
                    val ctx = LocalContext.current
                    TarjetaAgregarMesa(onClick = {
                        Toast.makeText(ctx, "La gestión de mesas llega en la siguiente versión", Toast.LENGTH_SHORT).show()
                    })
                }
            }
        }
    }
}

/** Plano del salón: cada mesa se pinta en su posición (posX, posY, ancho, alto en % del plano). */
@Composable
private fun PlanoSalon(mesas: List<MesaResumen>, onAbrirMesa: (MesaResumen) -> Unit) {
    // Padding is applied before aspectRatio, so the ratio applies to the area inside the padding.
    // Example: a 360 dp screen gives a plan 332 dp wide and 207.5 dp tall.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(14.dp)
            .aspectRatio(1.6f)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .border(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
    ) {
        // Table positions and sizes are percentages of these bounds. Example: posX 25, posY 50,
        // ancho 20 and alto 30 on a 332 × 207.5 dp plan place the card at (83, 103.75) dp with a
        // size of 66.4 × 62.25 dp. Values are not clamped, so values below 0 or above 100 put the
        // card outside the drawn area.
        val ancho = maxWidth
        val alto = maxHeight
        mesas.forEach { mesa ->
            TarjetaMesaPlano(
                mesa = mesa,
                onClick = remember(onAbrirMesa, mesa) { { onAbrirMesa(mesa) } },
                modifier = Modifier
                    .offset(x = ancho * (mesa.posX / 100.0).toFloat(), y = alto * (mesa.posY / 100.0).toFloat())
                    .size(width = ancho * (mesa.ancho / 100.0).toFloat(), height = alto * (mesa.alto / 100.0).toFloat())
            )
        }
    }
}

/**
 * This is the plan card. Its size comes entirely from the modifier PlanoSalon passes in, which is
 * why both texts are limited to a single line and use smaller fonts than the grid tile.
 */
@Composable
private fun TarjetaMesaPlano(mesa: MesaResumen, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val ocupada = mesa.articulosTotal > 0
    val colorEstado = if (ocupada) FiushMesaOcupada else FiushMesaLibre
    val borde = colorEstado.copy(alpha = if (ocupada) 0.45f else 0.22f)
    val fondo = colorEstado.copy(alpha = if (ocupada) 0.16f else 0.08f)
    // Only the exact string "redonda" gives a circle. Any other value gives a rounded rectangle.
    val forma = if (mesa.forma == "redonda") CircleShape else RoundedCornerShape(10.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.border(1.5.dp, borde, forma),
        shape = forma,
        color = fondo
    ) {
        Column(
            Modifier.fillMaxSize().padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                mesa.numero.toString(),
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            // An occupied table shows its total formatted through Moneda, and a free table shows
            // the string resource for a free table. Both are tinted with the state color.
            Text(
                if (ocupada) formatoMoneda(mesa.total) else stringResource(R.string.lobby_mesa_libre),
                color = colorEstado,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Uses the same 1.22 aspect ratio and 16 dp corners as TarjetaMesa, so it lines up as one more
 * grid cell.
 */
@Composable
private fun TarjetaAgregarMesa(onClick: () -> Unit) {
    val color = MaterialTheme.colorScheme.primary
    val forma = RoundedCornerShape(16.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier.aspectRatio(1.22f).border(1.5.dp, color.copy(alpha = 0.35f), forma),
        shape = forma,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.15f)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Surface(
                Modifier.size(40.dp),
                shape = CircleShape,
                color = color.copy(alpha = 0.15f)
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, tint = color, modifier = Modifier.padding(8.dp))
            }
        }
    }
}

/**
 * This is the grid tile. A table counts as occupied when articulosTotal > 0. Occupied tables get
 * stronger border and background alphas and a 3 dp shadow, while free tables get no shadow.
 */
@Composable
private fun TarjetaMesa(mesa: MesaResumen, onClick: () -> Unit, onEliminar: () -> Unit) {
    val ocupada = mesa.articulosTotal > 0
    val colorEstado = if (ocupada) FiushMesaOcupada else FiushMesaLibre
    val borde = colorEstado.copy(alpha = if (ocupada) 0.45f else 0.22f)
    val fondo = if (ocupada) colorEstado.copy(alpha = 0.16f) else colorEstado.copy(alpha = 0.08f)
    val forma = RoundedCornerShape(16.dp)
    val elevacion = if (ocupada) 3.dp else 0.dp
    Surface(
        onClick = onClick,
        modifier = Modifier.aspectRatio(1.22f).border(1.5.dp, borde, forma),
        shape = forma,
        color = fondo,
        shadowElevation = elevacion
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The number box takes the remaining height through weight(1f), which pushes the label
            // strip to the bottom of the tile.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    mesa.numero.toString(),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.5).sp,
                    textAlign = TextAlign.Center
                )
            }
            // Length counts every character of the formatted text, including symbols and
            // separators. Example: a 10-character text gets 12 sp, 8 or 9 characters get 13.5 sp,
            // and 7 or fewer get 15 sp.
            val texto = if (ocupada) formatoMoneda(mesa.total) else stringResource(R.string.lobby_mesa_libre)
            // El tamaño del texto se reduce con la longitud para que quepa en la tarjeta.
            val tamano = when {
                texto.length > 9 -> 12.sp
                texto.length > 7 -> 13.5.sp
                else -> 15.sp
            }
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = colorEstado.copy(alpha = if (ocupada) 0.2f else 0.12f)
            ) {
                Text(
                    texto,
                    color = colorEstado,
                    fontSize = tamano,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
        }
    }
}

/**
 * Both table cards format their totals through this single function, so they always show amounts
 * the same way.
 */
private fun formatoMoneda(valor: Double): String = Moneda.formatear(valor)

/**
 * This strip is shown above the tab card when floors exist but mensajeError is set, so the tables
 * stay visible. The message is cut to two lines with an ellipsis, and the retry button calls
 * cargarPisos() with its default argument.
 */
@Composable
private fun FranjaErrorRecarga(mensaje: String, onReintentar: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = FiushDanger.copy(alpha = 0.12f)) {
        Row(
            modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = mensaje,
                color = FiushDanger,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f).padding(end = 8.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            TextButton(onClick = onReintentar, contentPadding = PaddingValues(horizontal = 10.dp)) {
                Text("Reintentar")
            }
        }
    }
}

/**
 * The Spacer gets its size only from padding(8.dp), applied on every side, which makes a gap 16 dp
 * tall between the spinner and the text.
 */
@Composable
private fun EstadoCargando() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.padding(8.dp))
            Text(stringResource(R.string.lobby_cargando))
        }
    }
}

/**
 * Also shown during startup when nothing has loaded yet, underneath the startup animation.
 */
@Composable
private fun EstadoVacio() {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.lobby_sin_pisos), color = MaterialTheme.colorScheme.secondary)
    }
}

/**
 * The message is shown exactly as the view model provides it, above a button labelled with the
 * generico_reintentar resource.
 */
@Composable
private fun EstadoError(mensaje: String, onReintentar: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(mensaje, color = FiushDanger)
            Spacer(Modifier.padding(8.dp))
            Button(onClick = onReintentar) { Text(stringResource(R.string.generico_reintentar)) }
        }
    }
}

/**
 * This and the next two values are fixed uppercase labels with the same padding, size and weight.
 * Only MESAS uses the primary color; the other two use onSurface at 85 % alpha.
 */
internal val pildoraMesas: @Composable () -> Unit = {
        Text(
            "MESAS", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

internal val pildoraDomicilios: @Composable () -> Unit = {
        Text(
            "DOMICILIOS", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

internal val pildoraCajaRapida: @Composable () -> Unit = {
        Text(
            "CAJA RÁPIDA", modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
            fontSize = 11.sp, fontWeight = FontWeight.Bold,
        )
    }

/**
 * A composable lambda that emits nothing, for slots that must be filled but should stay empty.
 */
internal val contenidoVacio: @Composable () -> Unit = {}

/**
 * The RowScope receiver lets this lambda be passed as the content of a Button or TextButton. It
 * shows the comun_reintentar text.
 */
internal val LobbyScreenLambda5: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.comun_reintentar))
        }

/**
 * Same content as LobbyScreenLambda5: the comun_reintentar text inside a RowScope.
 */
internal val LobbyScreenLambda6: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.comun_reintentar))
        }
