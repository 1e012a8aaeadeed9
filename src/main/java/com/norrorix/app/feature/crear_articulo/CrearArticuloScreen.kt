/*
 * Builds the screen for creating an article: a top bar with a back arrow, a scrolling column
 * holding the form composable from the actualizar_articulo package and a create button, and that
 * package's notices composable as the bottom bar. The view model holds all the state the screen
 * reads. The button calls its crear method and is disabled while creando is true. Once creado is
 * set and ultimoCreado is a product or an elaborated item, a button above the form hands that
 * item's id to onCrearReceta.
 */
package com.norrorix.app.feature.crear_articulo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.feature.actualizar_articulo.AvisosFicha
import com.norrorix.app.feature.actualizar_articulo.FormularioArticulo

/**
 * Alta de un artículo: el formulario compartido y el botón de crear. Tras crear un producto o
 * elaborado ofrece ir a su receta.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrearArticuloScreen(
    onBack: () -> Unit,
    onCrearReceta: (Int) -> Unit,
    viewModel: CrearArticuloViewModel = viewModel(),
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.art_crear_titulo)) },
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
            // Copying the property into a local val lets the null check below smart-cast it, so
            // creado.id and creado.nombre are read without further null handling.
            val creado = viewModel.ultimoCreado
            // All three conditions must hold: creado true, a stored item, and that item flagged as
            // product or elaborated. For example, esProducto false with esElaborado true still
            // shows the button, while an item with both false gets none.
            if (viewModel.creado && creado != null && (creado.esProducto || creado.esElaborado)) {
                OutlinedButton(onClick = { onCrearReceta(creado.id) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.art_crear_receta, creado.nombre))
                }
            }
            // The form sits after the recipe shortcut and before the create button, so after a
            // successful create the offer appears at the top of the scrolled column.
            FormularioArticulo(viewModel)
            // Disabled while creando is true, so repeated taps do not call crear again until the
            // flag clears.
            Button(
                onClick = viewModel::crear,
                enabled = !viewModel.creando,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            ) { Text(stringResource(R.string.art_boton_crear)) }
        }
    }
}
