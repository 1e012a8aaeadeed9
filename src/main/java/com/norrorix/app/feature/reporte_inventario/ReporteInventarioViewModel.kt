package com.norrorix.app.feature.reporte_inventario

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.ArticuloInventario
import com.norrorix.app.core.network.FichaArticulo
import com.norrorix.app.core.network.InventarioApi
import com.norrorix.app.core.network.ReporteVentaApi
import kotlinx.coroutines.launch

/**
 * Estado del reporte del inventario: un solo catálogo del servidor filtrado
 * acá adentro (sin pegarle otra vez por cada filtro).
 */
class ReporteInventarioViewModel : ViewModel() {

    /** El catálogo del servidor tal cual (`[]` hasta traerlo). */
    var articulos by mutableStateOf<List<ArticuloInventario>>(emptyList())
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError: String? by mutableStateOf(null)
        private set

    // Conmutador global (configuración) + filtros.
    var bajoMinimoActivo by mutableStateOf(true)
        private set
    var tipoFiltro: String? by mutableStateOf(null)
    var categoriaFiltro: String? by mutableStateOf(null)
    var soloBajoMinimo by mutableStateOf(false)
    var buscar by mutableStateOf("")

    // Detalle del artículo (con su foto).
    var seleccionado: Int? by mutableStateOf(null)
        private set
    var ficha: FichaArticulo? by mutableStateOf(null)
        internal set
    var errorFicha: String? by mutableStateOf(null)
        internal set
    var foto: ImageBitmap? by mutableStateOf(null)
        internal set
    /** `true` = mostrando la ficha técnica. */
    var viendoFichaTecnica by mutableStateOf(false)

    /**
     * Si hay que volver a bajar el catálogo al volver a la pantalla.
     * Arranca apagado.
     */
    var recargarAlVolver = false

    init {
        cargarCatalogo()
        // La configuración se pide aparte del catálogo.
        viewModelScope.launch {
            // If the request fails, bajoMinimoActivo keeps its initial true.
            runCatching { InventarioApi.bajoMinimoActivo() }.onSuccess {
                bajoMinimoActivo = it
                // Sin el ajuste encendido no hay cálculo de "por reponer":
                // el filtro quedaría encendido sin mostrar ninguna fila.
                if (!it) soloBajoMinimo = false
            }
        }
    }

    fun cargarCatalogo() {
        viewModelScope.launch {
            try {
                // On ApiException the previous list stays and only mensajeError changes; the error
                // is cleared only after a successful load.
                articulos = InventarioApi.catalogo()
                mensajeError = null
            } catch (e: InventarioApi.ApiException) {
                mensajeError = e.message
            } finally {
                // In finally so cargando turns false both on success and on ApiException.
                cargando = false
            }
        }
    }

    /** Categorías existentes, ordenadas. */
    val categorias: List<String>
        get() = articulos.map { it.categoria }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()

    /** ¿Hay artículos sin categoría? → habilita el ítem "(Sin categoría)". */
    val haySinCategoria: Boolean get() = articulos.any { it.categoria.isBlank() }

    /** `true` si el ítem tiene que reponerse (`existencia <= su mínimo`). */
    fun porReponer(a: ArticuloInventario): Boolean =
        bajoMinimoActivo && a.existenciaMinima > 0.0 && a.existencia <= a.existenciaMinima

    /**
     * El contenido final que muestra la lista: tipo → categoría →
     * bajo-el-mínimo → búsqueda.
     */
    val visibles: List<ArticuloInventario>
        get() {
            // Case-insensitive substring match on nombre or referencia; blank text disables the
            // search. For example, " TOR " matches "Tornillo".
            val q = buscar.trim().lowercase()
            return articulos.filter { a ->
                (tipoFiltro == null || a.tipos.tiene(tipoFiltro!!)) &&
                    (categoriaFiltro == null || a.categoria == categoriaFiltro) &&
                    (!soloBajoMinimo || porReponer(a)) &&
                    (q.isEmpty() || a.nombre.lowercase().contains(q) ||
                        (a.referencia ?: "").lowercase().contains(q))
            }
        }

    /** Cuántos hay por reponer. */
    val cuantosPorReponer: Int get() = articulos.count { porReponer(it) }

    /**
     * Abre el detalle y trae su ficha + foto. La ficha, la foto y el error
     * se descartan si el usuario ya cambió de ítem antes de que lleguen.
     */
    fun abrirDetalle(id: Int) {
        // Cleared before loading so the previous item's ficha, photo or error never shows under
        // the new id.
        seleccionado = id
        ficha = null
        foto = null
        errorFicha = null
        viendoFichaTecnica = false
        viewModelScope.launch {
            try {
                val f = InventarioApi.ficha(id)
                // Drops the ficha if the user already moved to another item, so it never lands on
                // the wrong detail.
                if (seleccionado != id) return@launch
                ficha = f
                val url = f.urlimagen ?: return@launch
                // A failed download or undecodable bytes (decodeByteArray returns null) leave foto
                // null while the ficha still shows.
                val img = runCatching {
                    val bytes = ReporteVentaApi.descargarImagen(url)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                }.getOrNull()
                // Checked again because the image download is a second wait during which the
                // selection can change.
                if (seleccionado == id) foto = img
            } catch (e: InventarioApi.ApiException) {
                if (seleccionado == id) errorFicha = e.message
            }
        }
    }

    fun cerrarDetalle() {
        // Clearing seleccionado also makes any load still running from abrirDetalle discard its
        // results.
        seleccionado = null
        ficha = null
        foto = null
        errorFicha = null
        viendoFichaTecnica = false
    }
}
