/*
 * Drives article editing through the view model: typing in the search field calls cambiarBusqueda,
 * tapping a result calls seleccionar with that article's id, and the body then shows a spinner, a
 * prompt or the loaded record. The same view model instance is passed to AvisosFicha and
 * FormularioArticulo, which take a FichaArticuloViewModel, so notices, form edits and saving all
 * act on one shared draft. guardar is only reachable once articuloId is set and nothing is
 * loading.
 */
package com.norrorix.app.feature.actualizar_articulo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda

/**
 * Actualizar artículo: busca por nombre, carga la ficha elegida en el formulario compartido y la
 * guarda. Con receta, muestra sus ingredientes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActualizarArticuloScreen(onBack: () -> Unit, viewModel: ActualizarArticuloViewModel = viewModel()) {
    // AvisosFicha sits in the bottom bar, so its snackbar stays visible below the scrolling form.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.art_actualizar_titulo)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                    }
                },
            )
        },
        bottomBar = { AvisosFicha(viewModel) },
    ) { relleno ->
        Column(Modifier.padding(relleno).padding(16.dp).verticalScroll(rememberScrollState())) {
            OutlinedTextField(
                value = viewModel.busqueda,
                onValueChange = viewModel::cambiarBusqueda,
                label = { Text(stringResource(R.string.art_buscar)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The card stays up while mostrandoResultados is true even with no matches, and shows
            // the empty message instead of collapsing.
            if (viewModel.mostrandoResultados) {
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    if (viewModel.resultados.isEmpty()) {
                        Text(stringResource(R.string.art_sin_resultados), Modifier.padding(12.dp))
                    }
                    // Each row shows the name and the sale price formatted by Moneda; a tap passes
                    // only the id, and the view model loads the full record itself.
                    viewModel.resultados.forEach { r ->
                        Text(
                            "${r.nombre} · ${Moneda.formatear(r.precioVenta)}",
                            Modifier.fillMaxWidth().clickable { viewModel.seleccionar(r.id) }.padding(12.dp),
                        )
                    }
                }
            }
            when {
                // Order matters: cargando is checked first, so the spinner replaces the form even
                // when an article is already selected and another is loading.
                viewModel.cargando -> CircularProgressIndicator(Modifier.padding(16.dp))
                viewModel.articuloId == null -> Text(stringResource(R.string.art_elija_articulo), Modifier.padding(vertical = 16.dp))
                else -> {
                    // The recipe is read-only here: each ingredient prints as its name, quantity
                    // and unit, above a fixed note.
                    if (viewModel.tieneReceta) {
                        Text(stringResource(R.string.art_receta), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                        viewModel.receta.forEach { Text("• ${it.nombre}: ${it.cantidad} ${it.unidad}") }
                        Text(stringResource(R.string.art_receta_nota), style = MaterialTheme.typography.bodySmall)
                    }
                    FormularioArticulo(viewModel, Modifier.padding(top = 8.dp))
                    // The button is disabled while guardando is true, so a second tap cannot start
                    // another save during one in progress.
                    Button(
                        onClick = viewModel::guardar,
                        enabled = !viewModel.guardando,
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    ) { Text(stringResource(R.string.accion_guardar)) }
                }
            }
        }
    }
}
