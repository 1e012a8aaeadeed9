/*
 * Builds the Compose screen for searching for a person and editing that person's record, with all
 * state held in an ActualizarPersonaViewModel. The top-level screen collects one-off notices from
 * the view model and preloads a person when given an id. It then shows the search box, followed by
 * a spinner, the edit form or a prompt, depending on the loading flag and whether a person is
 * selected. The form reads the view model's form snapshot on each recomposition and sends every
 * edit back through callbacks built from the model or through model.editar with a copy. The
 * reusable pieces below take plain values and callbacks and keep no data of their own, apart from
 * whether a menu or accordion is open.
 */
package com.norrorix.app.feature.actualizar_persona

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.network.PersonaFicha

/** Códigos de "Responsabilidades / Características fiscales", cada uno con su etiqueta como recurso de texto. */
val FISCALES = listOf(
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

/**
 * Pantalla "Actualizar persona": buscar una persona (cliente/proveedor) y editarla.
 *
 * @param personaAlAbrir si trae un id, se precarga esa persona al abrir.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActualizarPersonaScreen(
    onVolver: () -> Unit,
    personaAlAbrir: Int? = null,
    viewModel: ActualizarPersonaViewModel = viewModel(),
) {
    // The context is read during composition so it can be handed to the notice collector, which
    // runs outside composition.
    val ctx = LocalContext.current
    // Keyed on Unit, so collection starts once when the screen enters composition and stays
    // suspended for as long as it is shown. It is cancelled when the screen leaves, so no notices
    // are collected while it is off screen.
    LaunchedEffect(Unit) { viewModel.avisos.collect(AvisoPersonaCollector(ctx)) }
    // Keyed on personaAlAbrir, so a different id passed later triggers a new preload. A null id
    // skips preloading and leaves the screen waiting for a search.
    LaunchedEffect(personaAlAbrir) { personaAlAbrir?.let { viewModel.precargar(it) } }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TopAppBar(
            title = { ActualizarPersonaTitulo() },
            navigationIcon = { IconButton(onClick = onVolver) { ActualizarPersonaIconoVolver() } },
        )
        // weight(1f) gives the scrolling area only the height left after the top bar and the save
        // bar. The save bar therefore stays pinned at the bottom instead of scrolling away with
        // the form.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        ) {
            Buscador(viewModel)
            // The order of branches matters: cargando is checked first, so the spinner replaces
            // the form even when personaId is already set, for example while a newly picked person
            // loads.
            when {
                viewModel.cargando -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                viewModel.personaId != null -> Formulario(viewModel)
                else -> Text(stringResource(R.string.ap_elija), modifier = Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.secondary)
            }
            Spacer(Modifier.height(16.dp))
        }

        // The save bar exists only while a person is selected. Disabling the button during
        // guardando stops a second save from being sent while the first is still running.
        if (viewModel.personaId != null) {
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)) {
                Button(
                    onClick = GuardarAccion(viewModel),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(46.dp),
                    enabled = !viewModel.guardando,
                ) { ActualizarPersonaTextoGuardar() }
            }
        }
    }

    // The blocking dialog cannot be closed by back or by tapping outside. Dismiss requests go to
    // AccionVacia, so the dialog goes away only when guardando turns false.
    if (viewModel.guardando) {
        Dialog(onDismissRequest = AccionVacia, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
            ActualizarPersonaDialogoGuardando()
        }
    }
}

/**
 * Buscador de persona: caja de texto + lista de resultados que se **despliega debajo** (en el flujo,
 * no como popup flotante), de ancho completo.
 */
@Composable
private fun Buscador(model: ActualizarPersonaViewModel) {
    OutlinedTextField(
        value = model.busqueda,
        onValueChange = model::cambiarBusqueda,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        singleLine = true,
        label = { ActualizarPersonaBusquedaEtiqueta() },
        placeholder = { ActualizarPersonaBusquedaPista() },
        leadingIcon = { ActualizarPersonaBusquedaIcono() },
    )
    // Results are drawn inside the scroll column, under the text field, and push the rest of the
    // screen down.
    if (model.mostrandoResultados) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(8.dp),
            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        ) {
            Column {
                val mensaje = model.mensajeBusqueda
                // A message from the model takes precedence over the generic empty text. If the
                // model sets a message while results exist, the message is shown above the result
                // rows.
                if (mensaje != null || model.resultados.isEmpty()) {
                    Text(mensaje ?: stringResource(R.string.rp_vacio), modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.secondary)
                }
                // Dividers go only between rows (i > 0), so the first result has no line above it.
                model.resultados.forEachIndexed { i, ficha ->
                    if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                    // clickable is applied before padding, so the padded area also responds to
                    // taps on the row.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable(onClick = SeleccionarPersonaAccion(model, ficha))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(ficha.nombre, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Blank parts are dropped before joining, so no separator is doubled or
                        // left dangling. For example, nit "900123", a blank municipio and role
                        // text "Cliente" give "900123 · Cliente".
                        val linea = listOf(ficha.nit, ficha.municipio, rolTexto(ficha)).filter { it.isNotBlank() }.joinToString(" · ")
                        Text(linea, fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
        }
    }
}

@Composable
private fun Formulario(model: ActualizarPersonaViewModel) {
    // f is a fresh snapshot on each recomposition. Every field below shows the model's current
    // value and never keeps its own copy.
    val f = model.form
    // Yes and no are resolved once and reused by both the cliente and proveedor chip rows.
    val si = stringResource(R.string.rp_si)
    val no = stringResource(R.string.rp_no)
    Panel(titulo = stringResource(R.string.ap_editar)) {
        // The form stores tipo as a number. Only tipo == 1 selects the legal-entity chip; any
        // other value, such as 0, shows the natural-person chip. The chosen Boolean goes to
        // FormularioTipoPersona.
        Opciones(stringResource(R.string.ap_tipo_persona),
            listOf(false to stringResource(R.string.rp_tipo_natural), true to stringResource(R.string.rp_tipo_juridica)),
            f.tipo == 1, FormularioTipoPersona(model))
        SelectorDocumento(f.tipoDocumento, EditarTipoDocumento(model))
        AvisoNit()
        // The keyboard type comes from the selected document type, so changing the type in the
        // selector above changes the keyboard for this field.
        Campo(stringResource(R.string.ap_numero_documento), f.nit, EditarNit(model), teclado = tecladoDocumento(f.tipoDocumento))
        Campo(stringResource(R.string.ap_nombre), f.nombre, EditarNombre(model))
        // The trade-name field is shown only for tipo 1. Hiding it does not clear nombreComercial
        // from the form here.
        if (f.tipo == 1) Campo(stringResource(R.string.rp_nombre_comercial), f.nombreComercial, EditarNombreComercial(model))
        Campo(stringResource(R.string.rp_direccion), f.direccion, EditarDireccion(model))
        Campo(stringResource(R.string.rp_col_telefono), f.telefono, EditarTelefono(model), teclado = KeyboardType.Phone)
        // Email and municipio are edited inline: each keystroke replaces the model's form with a
        // copy that has only that field changed.
        Campo(stringResource(R.string.rp_email), f.email, { v -> model.editar { copy(email = v) } }, teclado = KeyboardType.Email)
        CampoMunicipio(stringResource(R.string.rp_col_municipio), f.municipio, { v -> model.editar { copy(municipio = v) } })
        // true maps to the yes chip and false to the no chip, so exactly one of the two is
        // selected for any value of esCliente.
        Opciones(stringResource(R.string.ap_es_cliente), listOf(true to si, false to no), f.esCliente, EditarEsCliente(model))
        Opciones(stringResource(R.string.ap_es_proveedor), listOf(true to si, false to no), f.esProveedor, EditarEsProveedor(model))
        // The whole row toggles credito, and the checkbox sets it directly. Both paths go through
        // the credito pieces.
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp).clickable(onClick = FormularioAlternarCredito(model)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox writes the new checked value directly. The surrounding row's click
            // instead toggles the current value.
            Checkbox(checked = f.credito, onCheckedChange = EditarCredito(model))
            Text(stringResource(R.string.ap_credito), fontSize = 13.sp)
        }
    }
    // The fiscal accordion sits below the edit panel, outside it, and works on the form's set of
    // fiscal codes.
    PanelFiscalAcordeon(fiscal = f.fiscal, onAlternar = model::alternarFiscal)
}

// Campo de texto de una línea con etiqueta y tipo de teclado.
@Composable
fun Campo(
    etiqueta: String,
    valor: String,
    onCambiar: (String) -> Unit,
    teclado: KeyboardType = KeyboardType.Text,
) {
    // The field is controlled: it shows only valor, and every keystroke is passed to onCambiar. If
    // the caller does not store the new text, the field does not change.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambiar,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        label = { Text(etiqueta, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
    )
}

// Fila de chips de opciones (un [FilterChip] por par).
@Composable
fun Opciones(
    etiqueta: String,
    opciones: List<Pair<Boolean, String>>,
    elegido: Boolean,
    onElegir: (Boolean) -> Unit,
) {
    Text(
        etiqueta,
        modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 2.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp,
    )
    // Chips sit side by side without wrapping, which suits the short two-option lists used by the
    // form.
    Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // A chip is selected when its value equals elegido. If the list held the same value twice,
        // both chips would show as selected.
        opciones.forEach { (valor, texto) ->
            FilterChip(
                selected = valor == elegido,
                onClick = { onElegir(valor) },
                label = { Text(texto, fontSize = 12.sp) },
            )
        }
    }
}

@Composable
fun AvisoNit() {
    // Amber is used for the background tint, the side stripe and the text.
    val ambar = Color(0xFFFBBF24)
    // height(IntrinsicSize.Min) sizes the row to its text, so the stripe's fillMaxHeight matches
    // the text height. Only the right corners are rounded, which leaves the left stripe square.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(ambar.copy(alpha = 0.10f), RoundedCornerShape(topStart = 0.dp, topEnd = 6.dp, bottomEnd = 6.dp, bottomStart = 0.dp))
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(ambar))
        Text(
            stringResource(R.string.ap_nit_ayuda),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = ambar,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Pastilla corta: primaria si está marcada, variante si no.
@Composable
private fun PastillaCodigo(codigo: String, resaltada: Boolean) {
    // The fixed 34dp width keeps the code pills the same size in the field and in every menu row.
    val r = RoundedCornerShape(6.dp)
    val fondo = if (resaltada) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val color = if (resaltada) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Surface(modifier = Modifier.width(34.dp), shape = r, color = fondo) {
        Text(codigo, modifier = Modifier.padding(vertical = 3.dp), color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

// Se guarda el código; se muestra el nombre del tipo de documento (o el código si no está en la lista).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectorDocumento(codigo: String, onElegir: (String) -> Unit) {
    // Whether the menu is open is kept locally and remembered, so it survives recomposition but
    // resets when the selector leaves composition.
    var abierto by remember { mutableStateOf(false) }
    // A code found in TIPOS_DOCUMENTO shows its localized name. A code missing from the list is
    // shown as the raw code, so a value loaded from the server is never shown blank.
    val etiqueta = TIPOS_DOCUMENTO.firstOrNull { it.first == codigo }?.second?.let { stringResource(it) } ?: codigo
    ExposedDropdownMenuBox(
        expanded = abierto,
        onExpandedChange = { abierto = it },
        modifier = Modifier.padding(top = 6.dp),
    ) {
        // The field is read-only and ignores input. menuAnchor ties the dropdown's position to it,
        // so opening and closing happen only through the box's expanded callbacks.
        OutlinedTextField(
            value = etiqueta,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            label = { ActualizarPersonaSelectorEtiqueta() },
            leadingIcon = { SelectorDocumentoIcono(codigo) },
            trailingIcon = { SelectorDocumentoFlecha(abierto) },
        )
        ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each item reports its code and then closes the menu. Its pill is highlighted only
            // for the code currently selected.
            TIPOS_DOCUMENTO.forEach { (clave, nombre) ->
                DropdownMenuItem(
                    text = { Text(stringResource(nombre)) },
                    onClick = {
                        onElegir(clave)
                        abierto = false
                    },
                    leadingIcon = { PastillaCodigo(clave, clave == codigo) },
                )
            }
        }
    }
}

@Composable
fun Panel(
    titulo: String? = null,
    arriba: Dp = 12.dp,
    contenido: @Composable () -> Unit,
) {
    // arriba sets the space above the panel. Panels placed one after another get 12dp gaps unless
    // a caller changes it.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = arriba),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
    ) {
        Column(Modifier.padding(12.dp)) {
            // With no title, the content starts directly at the panel's inner padding, without the
            // spacer.
            if (titulo != null) {
                Text(titulo, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(4.dp))
            }
            contenido()
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PanelFiscalAcordeon(fiscal: Set<String>, onAlternar: (String) -> Unit) {
    // The accordion starts collapsed and keeps its open state only while it stays in composition.
    var abierto by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable { abierto = !abierto },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.rp_fiscal), modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // The count shows only when at least one code is marked. It uses the size of the
                // whole set, so any code in fiscal that is not in FISCALES is also counted.
                if (fiscal.isNotEmpty()) Text(stringResource(R.string.rp_fiscal_marcadas, fiscal.size), modifier = Modifier.padding(end = 4.dp), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                Icon(if (abierto) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown, contentDescription = null)
            }
            if (abierto) {
                Spacer(Modifier.height(4.dp))
                // Wrap a lo ancho: las opciones fluyen y caen a otra línea cuando se llenan.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.Top) {
                    // One chip is made for each FISCALES entry. A chip is selected when its code
                    // is in the set, and a click passes that code to onAlternar.
                    FISCALES.forEach { (clave, etiqueta) ->
                        FilterChip(
                            selected = clave in fiscal,
                            onClick = { onAlternar(clave) },
                            label = { Text(stringResource(etiqueta), fontSize = 12.sp) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * This function must be composable because it resolves a string resource. Both flags true gives
 * the combined role, either flag alone gives that role, and neither gives the no-role text.
 */
@Composable
private fun rolTexto(ficha: PersonaFicha): String = stringResource(
    when {
        ficha.esCliente && ficha.esProveedor -> R.string.ap_rol_ambos
        ficha.esCliente -> R.string.rp_rol_cliente
        ficha.esProveedor -> R.string.rp_rol_proveedor
        else -> R.string.ap_rol_ninguno
    }
)

// ─────────────── Piezas de la barra, el buscador y el selector ───────────────

@Composable
private fun ActualizarPersonaTitulo() = Text(stringResource(R.string.ap_titulo))

/**
 * The back icon has a content description so screen readers can announce the back action.
 */
@Composable
private fun ActualizarPersonaIconoVolver() = Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.volver))

@Composable
private fun ActualizarPersonaTextoGuardar() = Text(stringResource(R.string.ap_guardar))

/**
 * This is the content of the blocking save dialog: a spinner above a saving message inside a
 * rounded surface.
 */
@Composable
private fun ActualizarPersonaDialogoGuardando() {
    Surface(shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.ap_guardando))
        }
    }
}

@Composable
private fun ActualizarPersonaBusquedaEtiqueta() = Text(stringResource(R.string.rp_buscar))

@Composable
private fun ActualizarPersonaBusquedaPista() = Text(stringResource(R.string.rp_buscar_pista))

/**
 * The search icon has a null content description, so screen readers skip it.
 */
@Composable
private fun ActualizarPersonaBusquedaIcono() = Icon(Icons.Default.Search, null)

@Composable
private fun ActualizarPersonaSelectorEtiqueta() = Text(stringResource(R.string.ap_tipo_documento), style = MaterialTheme.typography.bodyMedium)

// Pastilla con el código del documento elegido.
@Composable
private fun SelectorDocumentoIcono(codigo: String) = Box(Modifier.padding(start = 8.dp)) { PastillaCodigo(codigo, true) }

/**
 * The arrow reflects abierto, so it flips as the document-type menu opens and closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorDocumentoFlecha(abierto: Boolean) = ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto)
