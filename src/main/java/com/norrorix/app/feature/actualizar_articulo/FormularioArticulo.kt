/*
 * Builds the shared article form and its notice bar on top of FichaArticuloViewModel. Each field
 * reads the current draft `form` and writes back through `editar` with a
 * FormArticulo-to-FormArticulo transform, either an inline copy lambda or one of the Editar*
 * classes. The draft's ver* flags decide which sections are composed at all. The photo section
 * keeps the chosen bitmap and its adjustment in the view model and rebuilds a cropped,
 * colour-filtered preview from them. Notices arrive as a flow and are turned into text by
 * textoAviso.
 */
package com.norrorix.app.feature.actualizar_articulo

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norrorix.app.R

/** Texto de un aviso de la ficha: un recurso con sus argumentos (los de [AvisoArticulo.argsRes] resueltos) o el mensaje. */
internal fun textoAviso(contexto: Context, aviso: AvisoArticulo): String =
    if (aviso.texto == 0) aviso.mensaje.orEmpty()
    else contexto.getString(aviso.texto, *(aviso.args + aviso.argsRes.map { contexto.getString(it) }).toTypedArray())

/** Último aviso de la ficha, en una barra que queda hasta que se cierra o llega otro. */
@Composable
fun AvisosFicha(viewModel: FichaArticuloViewModel) {
    // The context is captured during composition because textoAviso resolves string resources
    // later, inside the collecting coroutine.
    val contexto = LocalContext.current
    var aviso by remember { mutableStateOf<String?>(null) }
    // Keyed on the view model, so collection restarts only when the instance changes. Each notice
    // becomes text: with texto 0 the raw mensaje (or empty) is used; otherwise args are followed
    // by the resolved argsRes strings, so args [3] plus one resource id format as (3, that
    // resource's text).
    LaunchedEffect(viewModel) { viewModel.avisos.collect { aviso = textoAviso(contexto, it) } }
    // A new notice overwrites the shown one; closing only clears the local text and leaves the
    // flow untouched.
    aviso?.let { texto ->
        Snackbar(
            modifier = Modifier.padding(8.dp),
            dismissAction = { TextButton(onClick = { aviso = null }) { Text(stringResource(R.string.accion_cerrar)) } },
        ) { Text(texto) }
    }
}

/**
 * Formulario compartido de la ficha de artículo (crear y actualizar): datos, tipos, existencias,
 * preparación, foto y carta. Cada campo edita el borrador de [viewModel].
 */
@Composable
fun FormularioArticulo(viewModel: FichaArticuloViewModel, modifier: Modifier = Modifier) {
    // One snapshot per recomposition; every field below reads from it and never changes it
    // directly.
    val f = viewModel.form
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 1. Datos básicos y tipos.
        Campo(R.string.art_nombre, f.nombre) { v -> viewModel.editar { it.copy(nombre = v) } }
        // The category accepts free text, with existing categories offered as filtered
        // suggestions.
        Sugerencias(R.string.art_categoria, f.categoria, viewModel.categorias, libre = true) { v -> viewModel.editar { it.copy(categoria = v) } }
        Text(stringResource(R.string.art_tipos), style = MaterialTheme.typography.titleSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // These four keys are passed as-is to f.tiene, marcarTipo and nombreTipo, so all three
            // must agree on the spellings.
            listOf("producto", "base", "elaborado", "insumo").forEach { tipo ->
                Row(
                    Modifier.toggleable(value = f.tiene(tipo), role = Role.Checkbox) { viewModel.marcarTipo(tipo, it) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null because the enclosing Row's toggleable handles the
                    // tap, making the whole label area the target without firing twice.
                    Checkbox(checked = f.tiene(tipo), onCheckedChange = null)
                    Text(stringResource(nombreTipo(tipo)))
                }
            }
        }
        Campo(R.string.art_unidad, f.unidad) { v -> viewModel.editar { it.copy(unidad = v) } }
        // numerico only chooses the keyboard; the value stays a string, and nothing here parses or
        // rejects it.
        Campo(R.string.art_costo, f.costo, numerico = true) { v -> viewModel.editar { it.copy(costo = v) } }
        if (f.verPrecio) Campo(R.string.art_precio_venta, f.precioVenta, numerico = true) { v -> viewModel.editar { it.copy(precioVenta = v) } }
        Campo(R.string.art_referencia, f.referencia) { v -> viewModel.editar { it.copy(referencia = v) } }
        Campo(R.string.art_cantidad_por_unidad, f.cantidadPorUnidad, numerico = true) { v -> viewModel.editar { it.copy(cantidadPorUnidad = v) } }
        // 2. Existencias, lugar, impuesto, estado y preparación.
        if (f.verMerma) Campo(R.string.art_merma, f.merma, numerico = true, alCambiar = EditarMerma(viewModel))
        Campo(R.string.art_existencia, f.existencia, numerico = true, alCambiar = EditarExistencia(viewModel))
        Campo(R.string.art_existencia_minima, f.existenciaMinima, numerico = true, alCambiar = EditarExistenciaMinima(viewModel))
        // Not free: the field is read-only, so lugar only changes by picking one of
        // viewModel.lugares.
        Sugerencias(R.string.art_lugar, f.lugar, viewModel.lugares, libre = false, alCambiar = EditarLugar(viewModel))
        Sugerencias(R.string.art_impuesto, f.impuesto, listOf("no", "iva", "inc"), libre = false, alCambiar = EditarImpuesto(viewModel))
        // EditarActivo takes text, so the switch's Boolean is sent as "1" or "0"; EditarActivoForm
        // sets activo only on exactly "1", so true gives active and false clears it.
        Interruptor(R.string.art_activo, f.activo) { EditarActivo(viewModel)(if (it) "1" else "0") }
        if (f.verPreparado) Interruptor(R.string.art_preparado, f.preparado, EditarPreparado(viewModel))
        // 3. Foto.
        FotoArticulo(viewModel)
        // 4. Ficha técnica.
        if (f.verRecetaYFicha) {
            Text(stringResource(R.string.art_ficha_tecnica), style = MaterialTheme.typography.titleSmall)
            // The technical-sheet fields exist only while verRecetaYFicha is set; hiding them
            // leaves their draft values as they were.
            Campo(R.string.art_rendimiento, f.rendimiento, numerico = true, alCambiar = EditarRendimiento(viewModel))
            Campo(R.string.art_tiempo, f.tiempo, numerico = true, alCambiar = EditarTiempo(viewModel))
            Campo(R.string.art_equipo, f.equipo, alCambiar = EditarEquipo(viewModel))
            Campo(R.string.art_modo, f.modo, alCambiar = EditarModo(viewModel))
        }
        // 5. Carta.
        if (f.verCarta) {
            Text(stringResource(R.string.art_carta), style = MaterialTheme.typography.titleSmall)
            Interruptor(R.string.art_mostrar_carta, f.mostrarCarta, EditarMostrarCarta(viewModel))
            // Turning mostrarCarta off hides order and description, but EditarMostrarCartaForm
            // copies only the flag, so their draft values are kept.
            if (f.mostrarCarta) {
                Campo(R.string.art_orden_carta, f.ordenCarta, numerico = true) { v -> viewModel.editar { it.copy(ordenCarta = v) } }
                Campo(R.string.art_descripcion_carta, f.descripcionCarta) { v -> viewModel.editar { it.copy(descripcionCarta = v) } }
            }
        }
    }
}

@Composable
private fun Campo(etiqueta: Int, valor: String, numerico: Boolean = false, alCambiar: (String) -> Unit) {
    // Single-line field that passes each raw keystroke to alCambiar; only the keyboard type
    // depends on numerico.
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        label = { Text(stringResource(etiqueta)) },
        singleLine = true,
        keyboardOptions = if (numerico) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun Interruptor(etiqueta: Int, valor: Boolean, alCambiar: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes the remaining width, which pushes the switch to the row's end.
        Text(stringResource(etiqueta), Modifier.weight(1f))
        Switch(checked = valor, onCheckedChange = alCambiar)
    }
}

/** Campo con lista de opciones; [libre] deja escribir un valor que no está en la lista. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Sugerencias(etiqueta: Int, valor: String, opciones: List<String>, libre: Boolean, alCambiar: (String) -> Unit) {
    // Each Sugerencias call keeps its own open state, so two dropdowns never share it.
    var abierto by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = it }) {
        // Read-only unless libre, so a closed list can only change through a menu pick.
        OutlinedTextField(
            value = valor,
            onValueChange = alCambiar,
            readOnly = !libre,
            label = { Text(stringResource(etiqueta)) },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable),
        )
        // In free mode the options are filtered by a case-insensitive contains on the trimmed
        // value: " beb" matches "Bebidas", and an empty value keeps every option. Closed lists
        // always show everything.
        val visibles = if (libre) opciones.filter { it.contains(valor.trim(), ignoreCase = true) } else opciones
        // With no visible option the menu is not composed at all, even while abierto is true.
        if (visibles.isNotEmpty()) {
            ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                visibles.forEach { opcion ->
                    DropdownMenuItem(text = { Text(opcion) }, onClick = { alCambiar(opcion); abierto = false })
                }
            }
        }
    }
}

/** Foto del artículo: se elige de la galería y se recorta y retoca sin tocar la original. */
@Composable
private fun FotoArticulo(viewModel: FichaArticuloViewModel) {
    // A null uri means the picker was cancelled and is ignored.
    val elegir = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.elegirFoto(uri)
    }
    Text(stringResource(R.string.art_foto), style = MaterialTheme.typography.titleSmall)
    val foto = viewModel.foto
    val ajuste = viewModel.ajuste
    // The preview and its sliders exist only once a photo is chosen; the pick button below is
    // always shown.
    if (foto != null) {
        // Vista previa del recorte: el visor arrastra y pellizca; el filtro aplica brillo, contraste y saturación.
        val recorte = remember(foto, ajuste) {
            // recortePx turns the adjustment into a pixel rectangle inside the photo's width and
            // height, and that region is copied into a new bitmap for display.
            val r = ajuste.recortePx(foto.width, foto.height)
            android.graphics.Bitmap.createBitmap(foto, r.left, r.top, r.width(), r.height()).asImageBitmap()
        }
        Image(
            bitmap = recorte,
            contentDescription = stringResource(R.string.art_foto),
            contentScale = ContentScale.Crop,
            colorFilter = ColorFilter.colorMatrix(ColorMatrix(ajuste.matriz().array)),
            modifier = Modifier.size(200.dp).pointerInput(foto) {
                // Pan x/y, the zoom factor and the view width in pixels go to gestoFoto; the
                // centroid and rotation arguments are ignored.
                detectTransformGestures { _, desplazamiento, zoom, _ ->
                    viewModel.gestoFoto(desplazamiento.x, desplazamiento.y, zoom, size.width.toFloat())
                }
            },
        )
        Text(stringResource(R.string.art_zoom))
        // Zoom has its own zoomFoto entry and a 1 to 4 range, separate from the colour retouches
        // below.
        Slider(value = ajuste.zoom, onValueChange = viewModel::zoomFoto, valueRange = 1f..4f)
        Text(stringResource(R.string.art_brillo))
        // Each colour slider copies one field of the adjustment through retocarFoto: brightness
        // and contrast span 50 to 150, saturation 0 to 200.
        Slider(value = ajuste.brillo, onValueChange = { v -> viewModel.retocarFoto { it.copy(brillo = v) } }, valueRange = 50f..150f)
        Text(stringResource(R.string.art_contraste))
        Slider(value = ajuste.contraste, onValueChange = { v -> viewModel.retocarFoto { it.copy(contraste = v) } }, valueRange = 50f..150f)
        Text(stringResource(R.string.art_saturacion))
        Slider(value = ajuste.saturacion, onValueChange = { v -> viewModel.retocarFoto { it.copy(saturacion = v) } }, valueRange = 0f..200f)
        TextButton(onClick = viewModel::restablecerFoto) { Text(stringResource(R.string.art_restablecer_foto)) }
    }
    OutlinedButton(onClick = { elegir.launch("image/*") }) { Text(stringResource(R.string.art_elegir_foto)) }
}
