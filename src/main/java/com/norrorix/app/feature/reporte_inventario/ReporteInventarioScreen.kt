package com.norrorix.app.feature.reporte_inventario

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloInventario
import com.norrorix.app.core.network.FichaArticulo
import com.norrorix.app.core.pdf.FichaTecnicaPdf
import com.norrorix.app.feature.actualizar_articulo.desdeUnidadBase
import java.math.BigDecimal
import java.math.RoundingMode

/** Cantidad sin ceros sobrantes: 2.50 → "2.5", 10.0 → "10". */
private fun cantidad(v: Double): String =
    BigDecimal(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Reporte de inventario: existencias del catálogo con filtros de tipo, categoría, bajo el mínimo y
 * texto; un artículo abre su ficha (foto, datos, receta) que se comparte como ficha técnica en PDF.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReporteInventarioScreen(
    onBack: () -> Unit,
    onEditar: (Int) -> Unit,
    viewModel: ReporteInventarioViewModel = viewModel(),
) {
    // Tras editar un artículo se vuelve a bajar el catálogo.
    LifecycleResumeEffect(viewModel) {
        if (viewModel.recargarAlVolver) {
            viewModel.recargarAlVolver = false
            viewModel.cargarCatalogo()
        }
        onPauseOrDispose { }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.inv_titulo)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comun_volver))
                    }
                },
            )
        },
    ) { relleno ->
        Column(Modifier.padding(relleno).padding(horizontal = 16.dp).fillMaxSize()) {
            OutlinedTextField(
                value = viewModel.buscar,
                onValueChange = { viewModel.buscar = it },
                label = { Text(stringResource(R.string.inv_buscar)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Filtros(viewModel)
            viewModel.mensajeError?.let { error ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::cargarCatalogo) { Text(stringResource(R.string.comun_reintentar)) }
                }
            }
            when {
                viewModel.cargando -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                viewModel.visibles.isEmpty() -> Text(stringResource(R.string.inv_sin_articulos), Modifier.padding(vertical = 16.dp))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(viewModel.visibles, key = { it.id }) { a ->
                        FilaInventario(a, viewModel.porReponer(a)) { viewModel.abrirDetalle(a.id) }
                        HorizontalDivider()
                    }
                }
            }
        }
    }
    if (viewModel.seleccionado != null) {
        DetalleArticulo(viewModel, onEditar = { id ->
            viewModel.recargarAlVolver = true
            viewModel.cerrarDetalle()
            onEditar(id)
        })
    }
}

@Composable
private fun Filtros(viewModel: ReporteInventarioViewModel) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = viewModel.tipoFiltro == null, onClick = { viewModel.tipoFiltro = null }, label = { Text(stringResource(R.string.inv_todos)) })
        listOf("producto" to R.string.aa_producto, "base" to R.string.aa_base, "elaborado" to R.string.aa_elaborado, "insumo" to R.string.aa_insumo)
            .forEach { (tipo, nombre) ->
                FilterChip(selected = viewModel.tipoFiltro == tipo, onClick = { viewModel.tipoFiltro = tipo }, label = { Text(stringResource(nombre)) })
            }
        if (viewModel.bajoMinimoActivo) {
            FilterChip(
                selected = viewModel.soloBajoMinimo,
                onClick = { viewModel.soloBajoMinimo = !viewModel.soloBajoMinimo },
                label = { Text(stringResource(R.string.inv_solo_bajo_minimo, viewModel.cuantosPorReponer)) },
            )
        }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(selected = viewModel.categoriaFiltro == null, onClick = { viewModel.categoriaFiltro = null }, label = { Text(stringResource(R.string.art_categoria) + ": " + stringResource(R.string.inv_todos)) })
        viewModel.categorias.forEach { c ->
            FilterChip(selected = viewModel.categoriaFiltro == c, onClick = { viewModel.categoriaFiltro = c }, label = { Text(c) })
        }
        // Los artículos sin categoría tienen categoría "".
        if (viewModel.haySinCategoria) {
            FilterChip(selected = viewModel.categoriaFiltro == "", onClick = { viewModel.categoriaFiltro = "" }, label = { Text(stringResource(R.string.inv_sin_categoria)) })
        }
    }
}

@Composable
private fun FilaInventario(a: ArticuloInventario, porReponer: Boolean, alTocar: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = alTocar).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(a.nombre, fontWeight = FontWeight.SemiBold)
            // La existencia llega en unidad base; se muestra en la presentación.
            Text(
                stringResource(R.string.inv_existencia, cantidad(desdeUnidadBase(a.existencia, a.cantidadPorUnidad)), a.unidad) +
                    " · " + stringResource(R.string.inv_minimo, cantidad(desdeUnidadBase(a.existenciaMinima, a.cantidadPorUnidad))),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.inv_costo_total) + " " + Moneda.formatear(a.totalCosto) + " · " +
                    stringResource(R.string.inv_venta_total) + " " + Moneda.formatear(a.totalVenta),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (porReponer) Text(stringResource(R.string.inv_por_reponer), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }
}

/** Ficha del artículo elegido: foto, datos o ficha técnica, editar y compartir el PDF. */
@Composable
private fun DetalleArticulo(viewModel: ReporteInventarioViewModel, onEditar: (Int) -> Unit) {
    val contexto = LocalContext.current
    val ficha = viewModel.ficha
    val tituloCompartir = stringResource(R.string.inv_compartir_titulo)
    AlertDialog(
        onDismissRequest = viewModel::cerrarDetalle,
        title = { Text(ficha?.base?.nombre.orEmpty()) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when {
                    viewModel.errorFicha != null -> Text(viewModel.errorFicha!!, color = MaterialTheme.colorScheme.error)
                    ficha == null -> CircularProgressIndicator()
                    else -> {
                        viewModel.foto?.let {
                            Image(it, contentDescription = ficha.base.nombre, contentScale = ContentScale.Crop, modifier = Modifier.size(160.dp))
                        }
                        TabRow(selectedTabIndex = if (viewModel.viendoFichaTecnica) 1 else 0) {
                            Tab(selected = !viewModel.viendoFichaTecnica, onClick = { viewModel.viendoFichaTecnica = false }, text = { Text(stringResource(R.string.inv_detalle)) })
                            Tab(selected = viewModel.viendoFichaTecnica, onClick = { viewModel.viendoFichaTecnica = true }, text = { Text(stringResource(R.string.inv_ver_ficha_tecnica)) })
                        }
                        if (viewModel.viendoFichaTecnica) FichaTecnica(ficha) else DatosFicha(ficha)
                        TextButton(onClick = { onEditar(ficha.base.id) }) { Text(stringResource(R.string.inv_editar_articulo)) }
                        Button(onClick = {
                            FichaTecnicaPdf.compartir(contexto, ficha, viewModel.foto?.asAndroidBitmap(), tituloCompartir)
                        }) { Text(stringResource(R.string.inv_compartir_pdf)) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::cerrarDetalle) { Text(stringResource(R.string.accion_cerrar)) } },
    )
}

@Composable
private fun DatosFicha(f: FichaArticulo) {
    val a = f.base
    Text(stringResource(R.string.inv_categoria, a.categoria.ifBlank { stringResource(R.string.inv_sin_categoria) }))
    Text(stringResource(R.string.inv_existencia, cantidad(desdeUnidadBase(a.existencia, a.cantidadPorUnidad)), a.unidad))
    Text(stringResource(R.string.inv_costo, Moneda.formatear(a.costo)))
    Text(stringResource(R.string.inv_precio, Moneda.formatear(a.precioVenta)))
    a.lugar?.let { Text(stringResource(R.string.inv_lugar, it)) }
    Text(stringResource(R.string.inv_utilidad) + ": " + Moneda.formatear(a.utilidad))
}

@Composable
private fun FichaTecnica(f: FichaArticulo) {
    Text(stringResource(R.string.inv_rendimiento, cantidad(f.rendimientoPorciones)))
    Text(stringResource(R.string.inv_tiempo, cantidad(f.tiempoPreparacionMin)))
    f.equipoPreparacion?.let { Text(stringResource(R.string.inv_equipo, it)) }
    f.modoPreparacion?.let { Text(stringResource(R.string.inv_modo, it)) }
    Text(stringResource(R.string.inv_ingredientes), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
    if (f.receta.isEmpty()) Text(stringResource(R.string.inv_sin_receta))
    f.receta.forEach { ing ->
        Text("• ${ing.nombre}: ${cantidad(ing.cantidad)} ${ing.unidad} · ${Moneda.formatear(ing.costoLinea)}")
    }
}
