/*
 * Builds the persons report screen: a top bar, then a scrolling area with the filters and the
 * table, a footer with totals that stays fixed, and a detail dialog for the selected person. All
 * state lives in ReportePersonasViewModel: the filters write rol and buscar, a row tap sets
 * seleccionada, and cargando, mensajeError and visibles decide what the table area shows. Choosing
 * edit in the dialog clears seleccionada, sets recargarAlVolver and navigates with the person's
 * id. When the screen enters composition again, its LaunchedEffect sees that flag and calls cargar
 * once. The internal helpers and the FISCAL map are shared label and row pieces for the detail
 * content.
 */
package com.norrorix.app.feature.reporte_personas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.PersonaReporte
import com.norrorix.app.ui.theme.fiushDanger

// Recurso del rol según sea cliente, proveedor o ambos; null si no es ninguno.
private fun rolTexto(p: PersonaReporte): Int? = when {
    // The combined case must be checked first: a person with esCliente and esProveedor both true
    // would otherwise stop at the esCliente branch and show only the client label.
    p.esCliente && p.esProveedor -> R.string.rp_rol_ambos
    p.esCliente -> R.string.rp_rol_cliente
    p.esProveedor -> R.string.rp_rol_proveedor
    else -> null
}

/**
 * Composable only because stringResource needs a composition; true gives rp_si and false gives
 * rp_no.
 */
@Composable
internal fun siNo(b: Boolean): String = stringResource(if (b) R.string.rp_si else R.string.rp_no)

// Tipo 1 = persona jurídica; cualquier otro valor = natural.
@Composable
internal fun tipoTexto(tipo: Int): String =
    stringResource(if (tipo == 1) R.string.rp_tipo_juridica else R.string.rp_tipo_natural)

/**
 * TopAppBar is an experimental Material3 API, so the screen opts in. onEditarPersona defaults to a
 * no-op, so without a caller-supplied callback the edit button only closes the dialog and sets the
 * reload flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportePersonasScreen(
    onVolver: () -> Unit,
    onEditarPersona: (Int) -> Unit = {},
    viewModel: ReportePersonasViewModel = viewModel(),
) {
    // Al volver del editor, recargar por si la persona se editó.
    // Solo recarga si efectivamente se abrió el editor.
    LaunchedEffect(Unit) {
        // The flag is cleared before cargar() runs, so a later entry into composition without an
        // edit in between does not reload again.
        if (viewModel.recargarAlVolver) {
            viewModel.recargarAlVolver = false
            viewModel.cargar()
        }
    }
    // Read once here so the table and the footer count the same list in one composition.
    val visibles = viewModel.visibles

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        TopAppBar(
            title = {
                Column {
                    Text(stringResource(R.string.rp_titulo))
                    Text(
                        stringResource(R.string.rp_subtitulo),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            },
            navigationIcon = {
                IconButton(onClick = onVolver) { Icon(Icons.Default.ArrowBack, null) }
            },
        )

        // El scroll abarca filtros + tabla; el pie queda fijo debajo.
        // fillMaxWidth en la columna interna para que la tabla ocupe el ancho completo.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            Filtros(viewModel)

            // The branch order sets priority: loading wins over an error, and an error wins over
            // an empty list. If cargando is true while an old mensajeError is still set, only the
            // loading text shows.
            when {
                viewModel.cargando -> Text(
                    stringResource(R.string.rp_cargando),
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                )
                // The property is read a second time, and Kotlin cannot smart-cast another
                // object's mutable property, so the elvis fallback is needed even though the
                // branch already checked for null.
                viewModel.mensajeError != null -> Text(
                    viewModel.mensajeError ?: "", modifier = Modifier.padding(16.dp),
                    color = fiushDanger,
                )
                // The empty-list message is reached only when nothing is loading and there is no
                // error.
                visibles.isEmpty() -> Text(
                    stringResource(R.string.rp_vacio), modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.secondary,
                )
                else -> Tabla(visibles) { viewModel.seleccionada = it }
            }
        }

        // Pie fijo abajo (fuera del scroll) con los totales de clientes y proveedores.
        Pie(if (viewModel.cargando) emptyList() else visibles)
    }

    // Detalle modal de la persona seleccionada.
    viewModel.seleccionada?.let { p ->
        Detalle(
            reporte = p,
            onCerrar = { viewModel.seleccionada = null },
            onEditar = {
                viewModel.seleccionada = null
                viewModel.recargarAlVolver = true
                onEditarPersona(p.id)
            },
        )
    }
}

// --- Filtros --------------------------------------------------------------

@Composable
private fun Filtros(model: ReportePersonasViewModel) {
    // Contenedor tenue: tonos del tema (surfaceVariant + transparencia) en lugar
    // de un hex fijo. Padding vertical reducido (8).
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The null key stands for the "all" choice and matches when model.rol is null. Any
            // choice writes its key straight back to model.rol.
            Selector(
                etiqueta = stringResource(R.string.rp_rol),
                seleccionado = model.rol,
                opciones = listOf<Pair<String?, String>>(
                    null to stringResource(R.string.rp_todos),
                    "cliente" to stringResource(R.string.rp_rol_cliente),
                    "proveedor" to stringResource(R.string.rp_rol_proveedor),
                ),
                onSeleccionar = { model.rol = it },
            )
            Spacer(Modifier.height(6.dp))
            Etiqueta(stringResource(R.string.rp_buscar))
            // A controlled field: every keystroke is written to model.buscar, and the text shown
            // is always read back from it.
            CampoTexto(
                valor = model.buscar,
                onCambiar = { model.buscar = it },
                pista = stringResource(R.string.rp_buscar_pista),
            )
        }
    }
}

/**
 * A small secondary-colored caption placed above a filter control.
 */
@Composable
private fun Etiqueta(texto: String) {
    Text(
        texto,
        modifier = Modifier.padding(bottom = 2.dp),
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelSmall,
        fontSize = 10.sp,
    )
}

/**
 * A dropdown that shows the label of the option whose key equals seleccionado and reports the key
 * the user picks, which may be null.
 */
@Composable
private fun Selector(
    etiqueta: String,
    seleccionado: String?,
    opciones: List<Pair<String?, String>>,
    onSeleccionar: (String?) -> Unit,
) {
    // The open or closed state is local and remembered, not kept in the ViewModel, so it resets
    // whenever Selector leaves composition.
    var abierto by remember { mutableStateOf(false) }
    // If no key matches, the first option's label is shown. For example, rol "otro" shows the
    // "all" label. opciones must not be empty, because first() throws on an empty list.
    val actual = opciones.firstOrNull { it.first == seleccionado }?.second ?: opciones.first().second
    Etiqueta(etiqueta)
    Box {
        // Tapping anywhere on the 34dp box opens the menu. Closing happens only in the menu's
        // dismiss callback or after an item is picked.
        Surface(
            onClick = { abierto = true },
            modifier = Modifier.fillMaxWidth().height(34.dp),
            // Esquinas moderadamente redondeadas.
            shape = RoundedCornerShape(6.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(actual, modifier = Modifier.weight(1f), fontSize = 12.sp, maxLines = 1)
                Icon(Icons.Default.KeyboardArrowDown, null, modifier = Modifier.height(14.dp))
            }
        }
        // The DropdownMenu sits inside the same Box as the Surface, so it opens anchored to the
        // selector box.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each item reports its key first and then closes the menu. Choosing the "all" item
            // passes null.
            opciones.forEach { (valor, rotulo) ->
                DropdownMenuItem(
                    text = { Text(rotulo) },
                    onClick = { onSeleccionar(valor); abierto = false },
                )
            }
        }
    }
}

/**
 * A compact one-line text input with a thin rounded border, built on BasicTextField to avoid the
 * height and padding of the Material text fields.
 */
@Composable
private fun CampoTexto(valor: String, onCambiar: (String) -> Unit, pista: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            // Esquinas moderadamente redondeadas.
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.CenterStart,
    ) {
        // decorationBox supplies the horizontal padding and the hint. inner() must be called
        // exactly once, or the editable text is not drawn.
        BasicTextField(
            value = valor,
            onValueChange = onCambiar,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart, modifier = Modifier.padding(horizontal = 8.dp)) {
                    // The hint is drawn only while the value is empty and before inner(), so it
                    // vanishes as soon as the first character is typed.
                    if (valor.isEmpty()) Text(pista, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp, maxLines = 1)
                    inner()
                }
            },
        )
    }
}

// --- Tabla ----------------------------------------------------------------

@Composable
private fun Tabla(lista: List<PersonaReporte>, onElegir: (PersonaReporte) -> Unit) {
    // Pesos de columna: 1.6 / 1.1 / 1.1.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // These header weights must match the row weights below so the columns line up. With 1.6 +
        // 1.1 + 1.1 = 3.8, the name gets about 42% of the width and the other two about 29% each.
        Encabezado(stringResource(R.string.rp_col_nombre), Modifier.weight(1.6f))
        Encabezado(stringResource(R.string.rp_col_nit), Modifier.weight(1.1f))
        Encabezado(stringResource(R.string.rp_rol), Modifier.weight(1.1f))
    }
    // A primary-tinted rule that separates the header row from the data rows.
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))

    // Every row is composed at once inside the parent verticalScroll, not lazily. Even indices (0,
    // 2, 4…) get the tinted background to make stripes.
    lista.forEachIndexed { i, p ->
        val fondo = if (i % 2 == 0) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
        // clickable comes before padding, so the whole row including its padding responds to taps.
        // alpha comes after background, so an inactive row keeps its full-strength stripe while
        // its text fades to half.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(fondo)
                .clickable { onElegir(p) }
                .padding(horizontal = 8.dp, vertical = 10.dp)
                // Inactivas atenuadas (alpha 0.5).
                .alpha(if (p.activo) 1f else 0.5f),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                p.nombre, modifier = Modifier.weight(1.6f).padding(end = 4.dp),
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // A null or blank NIT shows an em dash, so "   " and null look the same.
            Text(
                p.nit?.takeIf { it.isNotBlank() } ?: "—", modifier = Modifier.weight(1.1f).padding(end = 4.dp),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // rolTexto returns null for someone who is neither client nor provider, and that shows
            // as an em dash.
            Text(
                (rolTexto(p)?.let { stringResource(it) } ?: "—"), modifier = Modifier.weight(1.1f),
                fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        // A faint divider after every row, including the last one.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
    }
}

/**
 * The alinear parameter defaults to Start, and the three header calls above all rely on that
 * default. maxLines = 1 keeps the header a single line tall.
 */
@Composable
private fun Encabezado(texto: String, modifier: Modifier, alinear: androidx.compose.ui.text.style.TextAlign = androidx.compose.ui.text.style.TextAlign.Start) =
    Text(
        texto, modifier = modifier, color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold, fontSize = 11.sp, textAlign = alinear, maxLines = 1,
    )

// --- Pie (totales) --------------------------------------------------------

/**
 * Pie de la tabla: "Total clientes / Total proveedores" con sus números alineados
 * a la derecha. Etiquetas en blanco 15sp; números en primary 16sp bold.
 */
@Composable
private fun Pie(list: List<PersonaReporte>) {
    // The footer sits outside the scrolling column, so it stays pinned under the table whatever
    // the scroll position.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f))
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Each total counts its own flag, so a person who is both client and provider adds
                // to both. The list [cliente, ambos, proveedor] gives 2 clients and 2 providers,
                // and the empty list passed while loading gives 0 and 0.
                FilaPie(stringResource(R.string.rp_total_clientes), list.count { it.esCliente }.toString())
                FilaPie(stringResource(R.string.rp_total_proveedores), list.count { it.esProveedor }.toString())
            }
        }
    }
}

/**
 * SpaceBetween pushes the number to the right edge, whatever the length of the label.
 */
@Composable
private fun FilaPie(etiqueta: String, valor: String) =
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The label color is fixed to Color.White rather than taken from the theme.
        Text(etiqueta, color = Color.White, fontSize = 15.sp)
        Text(valor, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

// --- Detalle --------------------------------------------------------------

@Composable
private fun Detalle(reporte: PersonaReporte, onCerrar: () -> Unit, onEditar: () -> Unit) {
    // Ventana al 98% del ancho, sin el ancho por defecto de la plataforma.
    Dialog(
        onDismissRequest = onCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The 98% width works only because usePlatformDefaultWidth is false. Otherwise the
        // platform's dialog width would cap it.
        Surface(
            modifier = Modifier.fillMaxWidth(0.98f).padding(vertical = 12.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 6.dp,
        ) {
            // The onEditar passed in is the screen's lambda, which clears seleccionada, sets
            // recargarAlVolver and navigates. onCerrar only clears seleccionada.
            DetalleContenido(reporte, onEditar = onEditar, onCerrar = onCerrar)
        }
    }
}

/**
 * A section title followed by a primary-tinted rule, marking the start of a group of Dato rows.
 */
@Composable
internal fun Seccion(titulo: String) {
    Text(
        titulo,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp,
    )
    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f))
}

/**
 * One label–value row. esPar defaults to true, so every row is tinted unless the caller alternates
 * the flag to get stripes.
 */
@Composable
internal fun Dato(etiqueta: String, valor: String, esPar: Boolean = true) {
    // The same translucent surfaceVariant tint used for the table stripes and the filter
    // container.
    val bg = if (esPar) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f) else Color.Transparent
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes all remaining width with weight 1. The value keeps its natural width at
        // the right end, so a long label wraps instead of squeezing the value.
        Text(
            etiqueta, modifier = Modifier.weight(1f).padding(end = 8.dp),
            color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
        )
        Text(
            valor,
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            textAlign = androidx.compose.ui.text.style.TextAlign.End,
        )
    }
    // A faint divider under every row, matching the table's row dividers.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
}

// Mapa campo fiscal → recurso.
internal val FISCAL: Map<String, Int> = mapOf(
    "escontribuyenteiva" to R.string.rp_fiscal_escontribuyenteiva,
    "escontribuyenteespecial" to R.string.rp_fiscal_escontribuyenteespecial,
    "esgrancontribuyente" to R.string.rp_fiscal_esgrancontribuyente,
    "esestatal" to R.string.rp_fiscal_esestatal,
    "esautoretenedor" to R.string.rp_fiscal_esautoretenedor,
    "esinformanteexogena" to R.string.rp_fiscal_esinformanteexogena,
    "esusuarioaduanero" to R.string.rp_fiscal_esusuarioaduanero,
    "esnoresponsable" to R.string.rp_fiscal_esnoresponsable,
    "escontribuyentemenoresingresos" to R.string.rp_fiscal_escontribuyentemenoresingresos,
    "esasalariado" to R.string.rp_fiscal_esasalariado,
    "esindependiente" to R.string.rp_fiscal_esindependiente,
    "esextranjero" to R.string.rp_fiscal_esextranjero,
    "estransportadorinternacional" to R.string.rp_fiscal_estransportadorinternacional,
    "esagentederetencion" to R.string.rp_fiscal_esagentederetencion,
    "esreteiva" to R.string.rp_fiscal_esreteiva,
    "essimple" to R.string.rp_fiscal_essimple,
    "esreteica" to R.string.rp_fiscal_esreteica,
    "essujetoreteica" to R.string.rp_fiscal_essujetoreteica,
    "esresponsableinc" to R.string.rp_fiscal_esresponsableinc,
    "esresponsableicui" to R.string.rp_fiscal_esresponsableicui,
)
