package com.norrorix.app.feature.movimientos_articulos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.ui.theme.FiushNaranja

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun MovimientosArticulosScreen(
        onVolver: () -> Unit,
        viewModel: MovimientosArticulosViewModel = viewModel()
    ) {
        val ctx = LocalContext.current
        // Keyed on Unit, so errors are collected once for as long as the screen stays composed,
        // and collection stops when it leaves.
        LaunchedEffect(Unit) { viewModel.errores.collect { mostrarError(ctx, it) } }

        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            TopAppBar(
                title = { Text(stringResource(R.string.mov_art_titulo)) },
                navigationIcon = {
                    IconButton(onVolver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                }
            )

            // weight(1f) gives the scrolling area only the leftover height, keeping the footer
            // fixed below it.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            ) {
                Filtros(viewModel)

                // Aviso de alcance.
                Text(
                    text = stringResource(R.string.mov_art_alcance),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp
                )

                // Hidden while loading so a truncation flag left from the previous query doesn't
                // show over the new one.
                if (!viewModel.cargando && viewModel.truncado) {
                    Text(
                        text = stringResource(R.string.mov_art_truncado, viewModel.limite),
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                        color = FiushNaranja,
                        fontSize = 11.sp
                    )
                }

                when {
                    // Loading is checked before emptiness, so the empty message never appears
                    // while a query is running.
                    viewModel.cargando -> Mensaje(stringResource(R.string.mov_art_cargando))
                    viewModel.movimientos.isEmpty() -> Mensaje(stringResource(R.string.mov_art_vacio))
                    else -> Tabla(viewModel.movimientos)
                }
            }

            // While loading, the footer gets null instead of the previous result's summary, so it
            // never shows totals that don't match the list.
            Pie(if (viewModel.cargando) null else viewModel.resumen)
        }
    }

    @Composable
    private fun Mensaje(texto: String) {
        Text(
            text = texto,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.secondary
        )
    }
