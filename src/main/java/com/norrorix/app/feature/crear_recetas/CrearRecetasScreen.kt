/*
 * Shows the recipe editor. The top half is a tabbed catalogue of products, elaborated items and
 * ingredients, each tab filtered by its own search text. The bottom half is the active product's
 * recipe, with a header, one editable row per ingredient and then totals. All state lives in
 * CrearRecetasViewModel, and the screen collects two of its flows: avisos for messages and
 * enfoques for moving focus to a row. Leaving through the back arrow or system back while
 * hayCambios is true opens a confirm dialog, whose confirm button calls descartar before onBack.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.IngredienteCatalogo
import com.norrorix.app.core.network.ProductoReceta

/**
 * Recetas: arriba el catálogo (productos, elaborados e ingredientes en pestañas), abajo la receta
 * del producto elegido con sus cantidades, seleccionables, costo y rendimiento. Salir con cambios
 * sin guardar pregunta antes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrearRecetasScreen(onBack: () -> Unit, viewModel: CrearRecetasViewModel = viewModel()) {
    // The context is handed to AvisoRecetaCollector, which is what turns each aviso into something
    // visible.
    val contexto = LocalContext.current
    // The recipe list's scroll state, together with the coroutine scope below, goes to
    // EnfocarFilaCollector. That collector relies on the header being item 0 of this same list.
    val lista = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // FocusRequesters keyed by ingredienteId. Each row adds its own in FilaRecetaUi, and the same
    // map goes to FocoDisposer and EnfocarFilaCollector. It is a plain remembered map, not Compose
    // state, so adding or removing entries triggers no recomposition.
    val focos = remember { mutableMapOf<Int, FocusRequester>() }
    // rememberSaveable keeps the exit dialog open across configuration changes such as rotation.
    var preguntarSalida by rememberSaveable { mutableStateOf(false) }
    // Both collectors are keyed on the view model instance, so they start once and restart only if
    // a different instance is supplied.
    LaunchedEffect(viewModel) { viewModel.avisos.collect(AvisoRecetaCollector(contexto)) }
    LaunchedEffect(viewModel) { viewModel.enfoques.collect(EnfocarFilaCollector(viewModel, lista, scope, focos)) }
    // Used by the back arrow. With no unsaved changes it leaves at once; otherwise it only opens
    // the dialog and leaves the decision to it.
    val salir = { if (viewModel.hayCambios) preguntarSalida = true else onBack() }
    // Intercepts system back only while there are changes. With none, back falls through to the
    // default handling, which matches what salir does.
    BackHandler(enabled = viewModel.hayCambios) { preguntarSalida = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.rec_titulo)) },
                navigationIcon = {
                    IconButton(onClick = salir) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                    }
                },
            )
        },
    ) { relleno ->
        if (viewModel.cargandoCatalogo) {
            // While the catalogue loads only a spinner shows, and return@Scaffold skips both the
            // catalogue and the recipe.
            CircularProgressIndicator(Modifier.padding(relleno).padding(24.dp))
            return@Scaffold
        }
        // Catalogue and recipe each take weight 1f, so they split the available height in half.
        Column(Modifier.padding(relleno).fillMaxSize()) {
            Catalogo(viewModel, Modifier.weight(1f))
            HorizontalDivider()
            // El ítem 0 es el encabezado: EnfocarFilaCollector cuenta con él.
            LazyColumn(Modifier.weight(1f).padding(horizontal = 12.dp), state = lista) {
                // The header is composed first whether or not a product is active, which keeps
                // every recipe row at index 1 or later.
                item { with(EncabezadoRecetaItem(viewModel)) { Content() } }
                // Read once so that count, key and content type all work from the same list
                // instance during this composition.
                val filas = viewModel.receta
                // Each row is keyed through FilaRecetaKey, so its remembered state, including its
                // FocusRequester, follows the same row when rows move. Every row gets the null
                // content type.
                items(
                    count = filas.size,
                    key = ClaveFilaReceta(FilaRecetaKey, filas),
                    contentType = TipoContenidoFilaReceta({ null }, filas),
                    itemContent = { i -> FilaRecetaItem(filas, viewModel, focos)(this, i) },
                )
                // Totals are added only while a product is active, after all the rows.
                if (viewModel.productoActivo != null) item { with(TotalesItem(viewModel)) { Content() } }
            }
        }
    }
    if (preguntarSalida) {
        // Dismissing and choosing to stay only close the dialog. Confirming closes it, calls
        // descartar and then onBack, in that order.
        AlertDialog(
            onDismissRequest = { preguntarSalida = false },
            title = { Text(stringResource(R.string.rec_salir_titulo)) },
            text = { Text(stringResource(R.string.rec_salir_mensaje)) },
            confirmButton = {
                TextButton(onClick = { preguntarSalida = false; viewModel.descartar(); onBack() }) { Text(stringResource(R.string.rec_salir)) }
            },
            dismissButton = { TextButton(onClick = { preguntarSalida = false }) { Text(stringResource(R.string.rec_seguir)) } },
        )
    }
}

/** Pestañas del catálogo con la lista de la pestaña abierta, filtrada por su búsqueda. */
@Suppress("UNCHECKED_CAST")
@Composable
private fun Catalogo(viewModel: CrearRecetasViewModel, modifier: Modifier) {
    // Each list keeps the entries whose name contains the trimmed search text, ignoring case. For
    // example, the search "  tor " is trimmed to "tor" and matches a product named "Torta".
    val productos = viewModel.soloProductos.filter { ProductoNombre(it).contains(viewModel.buscarProducto.trim(), ignoreCase = true) }
    val elaborados = viewModel.soloElaborados.filter { ElaboradoNombre(it).contains(viewModel.buscarElaborado.trim(), ignoreCase = true) }
    val ingredientes = viewModel.ingredientes.filter { IngredienteNombre(it).contains(viewModel.buscarIngrediente.trim(), ignoreCase = true) }
    // The tab row with its search field is the first item of this list, so it scrolls away with
    // the catalogue.
    LazyColumn(modifier.padding(horizontal = 12.dp)) {
        // PestanasItem receives the filtered lists built above, so the tab header and the items
        // below work from the same filtering.
        item { with(PestanasItem(viewModel, productos, elaborados, ingredientes)) { Content() } }
        when (viewModel.pestana) {
            // The product and elaborated tabs show a message item when their filtered list is
            // empty, with true for products and false for elaborated.
            Pestana.PRODUCTOS ->
                if (productos.isEmpty()) item { with(MensajeSinElementosItem(true)) { Content() } }
                else items(
                    count = productos.size,
                    key = ClaveProductoReceta(ProductoRecetaKey, productos),
                    contentType = TipoContenidoProductoReceta(TipoContenidoNuloProductoReceta, productos),
                    itemContent = { i -> ProductoRecetaItem(productos, viewModel.productoActivo, viewModel)(this, i) },
                )
            Pestana.ELABORADOS ->
                if (elaborados.isEmpty()) item { with(MensajeSinElementosItem(false)) { Content() } }
                else items(
                    count = elaborados.size,
                    key = ClaveProductoReceta(ProductoRecetaKey, elaborados),
                    contentType = TipoContenidoProductoReceta(TipoContenidoNuloProductoReceta, elaborados),
                    itemContent = { i -> ProductoRecetaItem(elaborados, viewModel.productoActivo, viewModel)(this, i) },
                )
            // This tab has no empty-list message, so a search that matches nothing leaves only the
            // tab header.
            Pestana.INGREDIENTES -> {
                // Ids of the ingredients already in the recipe, gathered into a set so each
                // ingredient card can check membership and be drawn as used.
                val usados = viewModel.receta.map { it.ingredienteId }.toSet()
                // Uses the generic ClaveItem and TipoContenidoItem through unchecked casts, which
                // is why the function carries the Suppress annotation. The product tabs use typed
                // key classes instead.
                items(
                    count = ingredientes.size,
                    key = ClaveItem(IngredienteCatalogoKey as (Any?) -> Any?, ingredientes) as (Int) -> Any,
                    contentType = TipoContenidoItem(TipoContenidoNuloIngredienteCatalogo as (Any?) -> Any?, ingredientes),
                    itemContent = { i -> IngredientePastillaItem(ingredientes, usados, viewModel)(this, i) },
                )
            }
        }
    }
}

/**
 * selectedTabIndex is the enum ordinal, so the declaration order of Pestana must match the order
 * of the three Tab calls below. Each tab label receives its count as a format argument.
 */
@Composable
internal fun Pestanas(viewModel: CrearRecetasViewModel, productos: Int, elaborados: Int, ingredientes: Int) {
    Column {
        TabRow(selectedTabIndex = viewModel.pestana.ordinal) {
            Tab(selected = viewModel.pestana == Pestana.PRODUCTOS, onClick = { viewModel.pestana = Pestana.PRODUCTOS },
                text = { Text(stringResource(R.string.rec_tab_productos, productos)) })
            Tab(selected = viewModel.pestana == Pestana.ELABORADOS, onClick = { viewModel.pestana = Pestana.ELABORADOS },
                text = { Text(stringResource(R.string.rec_tab_elaborados, elaborados)) })
            Tab(selected = viewModel.pestana == Pestana.INGREDIENTES, onClick = { viewModel.pestana = Pestana.INGREDIENTES },
                text = { Text(stringResource(R.string.rec_tab_ingredientes, ingredientes)) })
        }
        // A single search field serves all tabs. The triple picks the current tab's text, label
        // resource and setter, so switching tabs swaps what the field edits while each tab keeps
        // its own search text.
        val (valor, etiqueta, cambiar) = when (viewModel.pestana) {
            Pestana.PRODUCTOS -> Triple(viewModel.buscarProducto, R.string.rec_buscar_producto) { v: String -> viewModel.buscarProducto = v }
            Pestana.ELABORADOS -> Triple(viewModel.buscarElaborado, R.string.rec_buscar_elaborado) { v: String -> viewModel.buscarElaborado = v }
            Pestana.INGREDIENTES -> Triple(viewModel.buscarIngrediente, R.string.rec_buscar_ingrediente) { v: String -> viewModel.buscarIngrediente = v }
        }
        OutlinedTextField(
            value = valor,
            onValueChange = cambiar,
            label = { Text(stringResource(etiqueta)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        )
    }
}

@Composable
internal fun Mensaje(texto: String) {
    Text(texto, Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
}

/**
 * Catalogue card for a product. The active product gets the primary container color and a bold
 * name, and the price is formatted with Moneda.
 */
@Composable
internal fun PastillaProducto(producto: ProductoReceta, activo: Boolean, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(onClick = onClick),
        colors = if (activo) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(10.dp)) {
            Text(producto.nombre, Modifier.weight(1f), fontWeight = if (activo) FontWeight.Bold else FontWeight.Normal)
            Text(Moneda.formatear(producto.precio))
        }
    }
}

/**
 * Catalogue card showing an ingredient's name and unit. Ingredients already in the recipe get the
 * secondary container color.
 */
@Composable
internal fun PastillaIngrediente(ingrediente: IngredienteCatalogo, usado: Boolean, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(onClick = onClick),
        colors = if (usado) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else CardDefaults.cardColors(),
    ) {
        Row(Modifier.padding(10.dp)) {
            Text(ingrediente.nombre, Modifier.weight(1f))
            Text(ingrediente.unidad)
        }
    }
}

/** Producto elegido, selección múltiple y los botones de guardar y descartar. */
@Composable
internal fun EncabezadoReceta(viewModel: CrearRecetasViewModel) {
    val producto = viewModel.productoActivo
    Column(Modifier.padding(vertical = 8.dp)) {
        // With no active product only the prompt shows, and return@Column skips the title, the
        // switch and the buttons.
        if (producto == null) {
            Text(stringResource(R.string.rec_elija_producto))
            return@Column
        }
        Text(stringResource(R.string.rec_receta_de, producto.nombre), style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.rec_seleccion_multiple), Modifier.weight(1f))
            Switch(checked = viewModel.seleccionMultiple, onCheckedChange = viewModel::cambiarSeleccionMultiple)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save and discard share the same condition: unsaved changes exist and no save is
            // running.
            Button(onClick = GuardarAccion(viewModel), enabled = viewModel.hayCambios && !viewModel.guardando) {
                Text(stringResource(R.string.accion_guardar))
            }
            OutlinedButton(onClick = DescartarAccion(viewModel), enabled = viewModel.hayCambios && !viewModel.guardando) {
                Text(stringResource(R.string.rec_descartar))
            }
        }
        // A spinner shows while the recipe loads; the empty-recipe text appears only once loading
        // has finished.
        if (viewModel.cargandoReceta) CircularProgressIndicator(Modifier.padding(8.dp))
        else if (viewModel.receta.isEmpty()) Text(stringResource(R.string.rec_sin_ingredientes), Modifier.padding(top = 8.dp))
    }
}

/** Una línea de la receta: cantidad, seleccionable con su precio adicional, costo y quitar. */
@Composable
internal fun FilaRecetaUi(fila: FilaReceta, viewModel: CrearRecetasViewModel, focos: MutableMap<Int, FocusRequester>) {
    // Reuses this ingredient's requester if the map already has one, otherwise creates and stores
    // one. Keying remember on ingredienteId means a row shown for another ingredient picks up that
    // ingredient's requester.
    val foco = remember(fila.ingredienteId) { focos.getOrPut(fila.ingredienteId) { FocusRequester() } }
    // Keyed on the same id, so the effect is disposed, and FocoDisposer's cleanup runs, when the
    // row leaves or switches to another ingredient.
    DisposableEffect(fila.ingredienteId) { FocoDisposer(focos, fila) }
    Column(Modifier.padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(fila.nombre, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            IconButton(onClick = QuitarFila(viewModel, fila)) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.rec_quitar, fila.nombre))
            }
        }
        // The quantity stays a string in the row and uses a decimal keyboard. focusRequester
        // attaches the requester from the map, which is what lets the enfoques flow move focus
        // here.
        OutlinedTextField(
            value = fila.cantidad,
            onValueChange = CambiarFila(viewModel, fila),
            label = { CantidadLabel(fila)() },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().focusRequester(foco),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole row is the toggle, with the Checkbox role; the checkbox has no handler of
            // its own, so taps reach the row. The new checked value picks the action: checked runs
            // SeleccionarFilaAccionAlterna, unchecked runs SeleccionarFilaAccion. A row counts as
            // checked only when tipo is exactly "seleccionable".
            Row(
                Modifier.weight(1f).toggleable(value = fila.tipo == "seleccionable", role = Role.Checkbox) { marcado ->
                    if (marcado) SeleccionarFilaAccionAlterna(viewModel, fila)() else SeleccionarFilaAccion(viewModel, fila)()
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(checked = fila.tipo == "seleccionable", onCheckedChange = null)
                Text(stringResource(R.string.rec_seleccionable))
            }
            // Line cost comes from costoDeLinea for this row and is formatted with Moneda.
            Text(stringResource(R.string.rec_costo_linea, Moneda.formatear(costoDeLinea(fila))))
        }
        // The extra-price field exists only for selectable rows, so unchecking hides it.
        if (fila.tipo == "seleccionable") {
            OutlinedTextField(
                value = fila.precioAdicional,
                onValueChange = EditarFilaAccion(viewModel, fila),
                label = { Text(stringResource(R.string.rec_precio_adicional)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}

/** Costo total de la receta, precio del producto y cuántas veces alcanza la existencia. */
@Composable
internal fun Totales(viewModel: CrearRecetasViewModel) {
    Column(Modifier.padding(vertical = 8.dp)) {
        // Total cost is costoTotal over the current rows, formatted the same way as line costs.
        Text(stringResource(R.string.rec_costo_total, Moneda.formatear(costoTotal(viewModel.receta))), fontWeight = FontWeight.Bold)
        viewModel.productoActivo?.let { Text(stringResource(R.string.rec_precio_venta, Moneda.formatear(it.precio))) }
        // No yield line when rindeAhora returns null. Otherwise the value is floored to whole
        // units before sinCeros, so 3.7 becomes 3.0.
        rindeAhora(viewModel.receta)?.let { Text(stringResource(R.string.rec_rinde, sinCeros(Math.floor(it)))) }
    }
}
