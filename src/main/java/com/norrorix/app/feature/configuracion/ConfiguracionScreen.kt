/*
 * Draws the settings screen: a top bar with a back button, and a scrollable list holding one
 * collapsible sales-and-currency section. Every value shown comes from ConfiguracionViewModel, and
 * every edit or save goes back through it, so the screen holds no data of its own beyond whether a
 * dropdown is open. The section body has three states: a spinner on first load, an error with a
 * retry button, or the form. Tip and rate text go to the model on each keystroke but are only
 * saved by a button or the keyboard's Done action. Currency and decimal choices are sent to the
 * model as soon as they are picked.
 */
package com.norrorix.app.feature.configuracion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.ui.theme.FiushDanger
import com.norrorix.app.ui.theme.FiushNaranja

/** Id de la sección de ventas y moneda. */
private const val SECCION_VENTAS = "ventas"

/**
 * Configuración: por ahora una sola sección desplegable, ventas y moneda
 * (propina, moneda base, moneda de cobro, decimales y tasa de conversión).
 * Sin permiso de edición todo se muestra en solo lectura.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfiguracionScreen(onVolver: () -> Unit, model: ConfiguracionViewModel = viewModel()) {
    val context = LocalContext.current
    // The key Unit starts this collection once, when the screen enters composition, and cancels it
    // when the screen leaves. Each item in model.avisos goes to a ToastCollector built from the
    // current context.
    LaunchedEffect(Unit) { model.avisos.collect(ToastCollector(context)) }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { Text(stringResource(R.string.cfg_titulo)) },
            navigationIcon = {
                IconButton(onClick = onVolver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
            },
        )

        // weight(1f) gives this column all the height left below the top bar, so only the section
        // list scrolls and the bar stays fixed.
        Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // Open state is derived, not stored here: the section is open only while
            // model.seccionAbierta equals its id, and a click passes that same id to
            // alternarSeccion.
            Seccion(
                titulo = stringResource(R.string.cfg_ventas_titulo),
                descripcion = stringResource(R.string.cfg_ventas_desc),
                abierta = model.seccionAbierta == SECCION_VENTAS,
                onAlternar = { model.alternarSeccion(SECCION_VENTAS) },
            ) { VentasMoneda(model) }
        }
    }
}

/** Encabezado plegable: un click lo abre/cierra; al abrir se ve su contenido. */
@Composable
private fun Seccion(
    titulo: String, descripcion: String, abierta: Boolean, onAlternar: () -> Unit, contenido: @Composable () -> Unit,
) {
    // The whole header row is the click target. While the section is open it gets a faint tint;
    // while closed its background is transparent.
    Surface(
        onClick = onAlternar,
        color = if (abierta) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f) else Color.Transparent,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(titulo, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Text(descripcion, fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
            }
            Icon(
                if (abierta) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
            )
        }
    }
    // Content is composed only while open, so a closed section builds none of its fields. The
    // divider below is drawn in both states.
    if (abierta) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            contenido()
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
}

/** El cuerpo de Ventas y moneda. */
@Composable
private fun VentasMoneda(model: ConfiguracionViewModel) {
    val ventas = model.ventas
    // The spinner appears only when nothing has loaded yet. If a reload runs while ventas is
    // already present, the form stays on screen with the old values.
    if (model.cargando && ventas == null) {
        Box(modifier = Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }
    // Not loading and still no data counts as a failed load. The model's error text is shown, or
    // nothing if it has none, and retry calls cargar again.
    if (ventas == null) {
        Column {
            Text(model.mensajeError ?: "", color = FiushDanger, fontSize = 13.sp)
            TextButton(onClick = model::cargar) { Text(stringResource(R.string.cfg_reintentar)) }
        }
        return
    }

    val focus = LocalFocusManager.current
    // Save buttons, currency and decimal pickers, and the fetch-rate button need both edit
    // permission and no save in progress. The text fields check only the permission, so typing
    // stays possible during a save.
    val activo = model.puedeEditar && !model.guardando

    // Without edit permission a notice appears above the fields, and the form stays visible but
    // disabled.
    if (!model.puedeEditar) {
        Text(
            stringResource(R.string.cfg_solo_lectura),
            fontSize = 12.sp, color = FiushNaranja, modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    // Propina: se guarda con el botón o con la acción Done del teclado.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The text comes from model.propinaTexto and every change goes to cambiarPropina. Nothing
        // is stored until guardarPropina runs.
        OutlinedTextField(
            value = model.propinaTexto,
            onValueChange = model::cambiarPropina,
            enabled = model.puedeEditar,
            label = { Text(stringResource(R.string.cfg_propina)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); model.guardarPropina() }),
            modifier = Modifier.weight(1f),
        )
        // Focus is cleared before saving, so the field stops editing and the keyboard closes
        // before the save starts.
        Boton(stringResource(R.string.cfg_guardar), activo) { focus.clearFocus(); model.guardarPropina() }
    }

    // Encabezado "Moneda" en el color primario, con una línea debajo.
    Text(
        stringResource(R.string.cfg_moneda),
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 2.dp),
    )
    HorizontalDivider(
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
        modifier = Modifier.padding(bottom = 8.dp),
    )

    // Picking a code calls cambiarMoneda with only the named argument for the base currency. The
    // next selector uses only the argument for the charge currency.
    SelectorMoneda(
        etiqueta = stringResource(R.string.cfg_moneda_base),
        codigo = ventas.monedaBase,
        enabled = activo,
    ) { codigo -> model.cambiarMoneda(base = codigo) }

    SelectorMoneda(
        etiqueta = stringResource(R.string.cfg_moneda_cobro),
        codigo = ventas.monedaDestino,
        enabled = activo,
        modifier = Modifier.padding(top = 8.dp),
    ) { codigo -> model.cambiarMoneda(destino = codigo) }

    // La tasa solo se pide cuando la moneda base y la de cobro son distintas.
    val convierte = ventas.monedaBase != ventas.monedaDestino
    // With the same code on both sides, for example base USD and charge USD, the rate field and
    // fetch button are hidden. With USD and EUR they appear.
    if (convierte) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            // Works like the tip field: edits go to cambiarTasa, and only the Done action or the
            // button calls guardarTasa.
            OutlinedTextField(
                value = model.tasaTexto,
                onValueChange = model::cambiarTasa,
                enabled = model.puedeEditar,
                label = { Text(stringResource(R.string.cfg_tasa)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus(); model.guardarTasa() }),
                modifier = Modifier.weight(1f),
            )
            Boton(stringResource(R.string.cfg_guardar), activo) { focus.clearFocus(); model.guardarTasa() }
        }
        // Fuente de la tasa y botón para traer la oficial.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The rate source takes the width left over, so the fetch button keeps its natural
            // size at the right.
            Text(
                model.tasaFuente,
                fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary,
                modifier = Modifier.weight(1f),
            )
            // Fetching the official rate is blocked, like saving, while a save is running or
            // editing is not allowed.
            TextButton(onClick = model::traerTasaOficial, enabled = activo) {
                Text(stringResource(R.string.cfg_tasa_traer))
            }
        }
    }

    // A null value is a valid choice here. It stands for the currency's own decimals, not for a
    // missing setting.
    SelectorDecimales(
        decimales = ventas.decimales,
        enabled = activo,
        modifier = Modifier.padding(top = 8.dp),
    ) { dec -> model.cambiarDecimales(dec) }

    // The help text follows the same check as the rate row. When the currencies differ, the base
    // and charge codes are filled into its format string in that order.
    Ayuda(
        if (!convierte) stringResource(R.string.cfg_misma_moneda)
        else stringResource(R.string.cfg_tasa_ayuda, ventas.monedaBase, ventas.monedaDestino),
    )

    // This small spinner is shown as long as guardando is true, which is also when activo turns
    // off the buttons.
    if (model.guardando) {
        CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp).size(20.dp), strokeWidth = 2.dp)
    }
}

/** Selector de moneda con las opciones del catálogo de [Moneda]. */
@Composable
private fun SelectorMoneda(
    etiqueta: String,
    codigo: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onElegir: (String) -> Unit,
) {
    // The catalog is mapped again on every recomposition. Each code is paired with a label like
    // "code — name".
    val opciones = Moneda.catalogo().map { it.codigo to "${it.codigo} — ${it.nombre}" }
    // If the current code is not in the catalog, the box shows the bare code instead of a blank
    // label.
    Desplegable(
        etiqueta = etiqueta,
        valorTexto = opciones.firstOrNull { it.first == codigo }?.second ?: codigo,
        opciones = opciones,
        elegido = codigo,
        enabled = enabled,
        modifier = modifier,
        onElegir = onElegir,
    )
}

/** Decimales del precio. `null` = los que dicta la moneda. */
@Composable
private fun SelectorDecimales(decimales: Int?, enabled: Boolean, modifier: Modifier = Modifier, onElegir: (Int?) -> Unit) {
    // The explicit Pair<Int?, String> type lets the null option sit in the same list as 0 to 3.
    val opciones = listOf<Pair<Int?, String>>(
        null to stringResource(R.string.cfg_decimales_moneda),
        0 to stringResource(R.string.cfg_decimales_0),
        1 to stringResource(R.string.cfg_decimales_1),
        2 to stringResource(R.string.cfg_decimales_2),
        3 to stringResource(R.string.cfg_decimales_3),
    )
    // A value outside the list, such as 4, shows an empty label, and no menu item matches it as
    // chosen.
    Desplegable(
        etiqueta = stringResource(R.string.cfg_decimales),
        valorTexto = opciones.firstOrNull { it.first == decimales }?.second ?: "",
        opciones = opciones,
        elegido = decimales,
        enabled = enabled,
        modifier = modifier,
        onElegir = onElegir,
    )
}

/** Selector desplegable genérico: una caja con la opción elegida; al tocarla se
 *  despliega la lista. */
@Composable
private fun <T> Desplegable(
    etiqueta: String,
    valorTexto: String,
    opciones: List<Pair<T, String>>,
    elegido: T,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onElegir: (T) -> Unit,
) {
    // Open state lives here, remembered per call site, so each dropdown opens and closes on its
    // own. It is held as a State object, not a delegate, so it can be passed to
    // DesplegableElegirAction.
    val abierto = remember { mutableStateOf(false) }
    // The Box is the anchor for the DropdownMenu. TopStart alignment places the menu against the
    // box's starting edge.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Fixed at 56dp high to match the outlined text fields beside it. A disabled button cannot
        // set abierto, so a disabled dropdown never opens.
        OutlinedButton(
            onClick = { abierto.value = true },
            enabled = enabled,
            shape = RoundedCornerShape(4.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            // Column weight(1f) pushes the arrow icon to the far end. maxLines 1 with ellipsis
            // keeps long currency names from making the box taller.
            Column(modifier = Modifier.weight(1f)) {
                Text(etiqueta, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary)
                Text(
                    valorTexto, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Filled.ArrowDropDown, contentDescription = null)
        }
        // Tapping outside the menu or pressing back runs onDismissRequest, which closes it without
        // calling onElegir.
        DropdownMenu(expanded = abierto.value, onDismissRequest = { abierto.value = false }) {
            // Each option is built from its pair. It is marked as chosen by plain equality with
            // elegido, which includes null against null for the decimals picker.
            for ((opcion, texto) in opciones) {
                DropdownMenuItem(
                    text = { DesplegableTextoItem(opcion == elegido, texto).invoke() },
                    onClick = DesplegableElegirAction(onElegir, opcion, abierto),
                )
            }
        }
    }
}

/**
 * Small secondary-colored help text under the form, with 4dp of space above it.
 */
@Composable
private fun Ayuda(texto: String) {
    Text(texto, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, modifier = Modifier.padding(top = 4.dp))
}

/** Botón principal: 48dp, naranja, texto blanco, esquinas de 6dp. */
@Composable
private fun Boton(texto: String, enabled: Boolean, onClick: () -> Unit) {
    // The 6dp top padding counts as part of the button's height inside the Row. That Row centres
    // its children vertically next to the text field.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        contentPadding = PaddingValues(horizontal = 14.dp),
        modifier = Modifier.padding(top = 6.dp).height(48.dp),
        colors = ButtonDefaults.buttonColors(containerColor = FiushNaranja, contentColor = androidx.compose.ui.graphics.Color.White),
    ) { Text(texto, fontWeight = FontWeight.Bold) }
}
