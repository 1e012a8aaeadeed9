/*
 * Loads the product list and the ingredient catalog in parallel at startup, then lets the user
 * open one product's recipe, edit its rows and save them in one request. A product requested
 * through precargar waits until the catalog has loaded and is then selected. Each opened recipe
 * keeps a saved baseline that hayCambios compares with the edited copy, and elegir refuses to
 * switch products while they differ. Network results are applied only if the same product is still
 * active, because the user may switch while a call is in flight. Messages and row-focus requests
 * reach the screen through two shared flows.
 */
package com.norrorix.app.feature.crear_recetas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.IngredienteCatalogo
import com.norrorix.app.core.network.LineaAGuardar
import com.norrorix.app.core.network.ProductoReceta
import com.norrorix.app.core.network.RecetasApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Estado de Crear Recetas: catálogo de productos e ingredientes, receta en edición y guardado en bloque. */
class CrearRecetasViewModel : ViewModel() {

    var productos by mutableStateOf<List<ProductoReceta>>(emptyList())
        private set
    var ingredientes by mutableStateOf<List<IngredienteCatalogo>>(emptyList())
        private set
    var cargandoCatalogo by mutableStateOf(true)
        private set

    var productoActivo by mutableStateOf<ProductoReceta?>(null)
        private set
    var cargandoReceta by mutableStateOf(false)
        private set
    var receta by mutableStateOf<List<FilaReceta>>(emptyList())
        private set
    /**
     * Baseline of the open recipe, set when it loads and after a successful save; descartar copies
     * it back into receta.
     */
    private var recetaGuardada by mutableStateOf<List<FilaReceta>>(emptyList())

    var seleccionMultiple by mutableStateOf(true)
        private set
    private var seleccionMultipleGuardada by mutableStateOf(true)

    var guardando by mutableStateOf(false)
        private set

    var pestana by mutableStateOf(Pestana.PRODUCTOS)
    var buscarProducto by mutableStateOf("")
    var buscarElaborado by mutableStateOf("")
    var buscarIngrediente by mutableStateOf("")
    /**
     * Product id asked for through precargar, kept until the catalog can resolve it.
     */
    private var pedido: Int? = null

    /**
     * Stops one request from being handled twice, so its selection or not-found message happens
     * once.
     */
    private var pedidoAtendido = false

    /**
     * The buffer lets tryEmit succeed without suspending while up to 8 messages wait for a slow
     * collector; messages emitted while nothing collects are not kept.
     */
    private val _avisos = MutableSharedFlow<AvisoReceta>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoReceta> = _avisos.asSharedFlow()

    private val _enfoques = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    /** Id de ingrediente cuya fila debe enfocarse tras agregarlo, al chocar con un duplicado o al faltarle cantidad. */
    val enfoques: SharedFlow<Int> = _enfoques.asSharedFlow()

    init {
        viewModelScope.launch {
            try {
                // Both calls run as children of this scope, so if one fails the other is cancelled
                // and the exception reaches the catch below.
                coroutineScope {
                    val p = async { RecetasApi.productos() }
                    val i = async { RecetasApi.ingredientes() }
                    productos = p.await()
                    ingredientes = i.await()
                }
                // Cleared before atenderPedido so that any later precargar call handles its
                // request immediately.
                cargandoCatalogo = false
                atenderPedido()
            } catch (e: RecetasApi.ApiException) {
                cargandoCatalogo = false
                avisar(e.message)
            }
        }
    }

    /** El pedido puede llegar antes que el catálogo; en ese caso se atiende al terminar de cargarlo. */
    fun precargar(id: Int) {
        // Repeating the current id does nothing, so a second call cannot reselect the product.
        if (pedido == id) return
        pedido = id
        pedidoAtendido = false
        if (!cargandoCatalogo) atenderPedido()
    }

    private fun atenderPedido() {
        val id = pedido ?: return
        if (pedidoAtendido) return
        // Marked before the lookup, so an unknown id reports its message only once.
        pedidoAtendido = true
        val p = productos.find { it.id == id }
        if (p != null) seleccionarProducto(p) else _avisos.tryEmit(AvisoReceta(R.string.cr_producto_no_encontrado))
    }

    /** Indica si la receta abierta tiene ediciones sin guardar. */
    val hayCambios: Boolean
        get() = productoActivo != null && (
            seleccionMultiple != seleccionMultipleGuardada ||
                firma(receta) != firma(recetaGuardada)
            )

    fun elegir(producto: ProductoReceta) {
        // Choosing the already open product keeps its edits and does not reload it.
        if (productoActivo?.id == producto.id) return
        if (hayCambios) {
            _avisos.tryEmit(AvisoReceta(R.string.cr_guarde_o_descarte))
            return
        }
        seleccionarProducto(producto)
    }

    /**
     * Called by elegir after its unsaved-changes check and by atenderPedido without one.
     */
    private fun seleccionarProducto(producto: ProductoReceta) {
        productoActivo = producto
        // Both lists are emptied before loading, so no rows of the previous product show and
        // hayCambios stays false during the load.
        receta = emptyList()
        recetaGuardada = emptyList()
        seleccionMultiple = producto.seleccionMultiple
        seleccionMultipleGuardada = producto.seleccionMultiple
        cargandoReceta = true
        viewModelScope.launch {
            try {
                val lineas = RecetasApi.receta(producto.id)
                // If another product was opened meanwhile, this result is dropped.
                if (productoActivo?.id != producto.id) return@launch
                val filas = lineas.map {
                    FilaReceta(
                        ingredienteId = it.ingredienteId,
                        nombre = it.nombre,
                        unidad = it.unidad,
                        cantidad = sinCeros(it.cantidad),
                        tipo = it.tipoEnReceta,
                        precioAdicional = if (it.precioAdicional == 0.0) "" else sinCeros(it.precioAdicional),
                        costoUnitario = it.costoUnitario,
                        cantidadPorUnidad = it.cantidadPorUnidad,
                        mermaPct = it.mermaPct,
                        existencia = it.existencia,
                    )
                }
                receta = filas
                recetaGuardada = filas
                pestana = Pestana.INGREDIENTES
            } catch (e: RecetasApi.ApiException) {
                if (productoActivo?.id == producto.id) avisar(e.message)
            } finally {
                // Only the still-active product clears the flag; a newer load keeps its own flag
                // set.
                if (productoActivo?.id == producto.id) cargandoReceta = false
            }
        }
    }

    /** Agrega el ingrediente al final de la receta; si ya está, solo pide enfocar su fila. */
    fun agregar(ing: IngredienteCatalogo) {
        if (productoActivo == null) return
        // Ingredients are unique per recipe; choosing one already present only focuses its row.
        if (receta.any { it.ingredienteId == ing.id }) {
            _enfoques.tryEmit(ing.id)
            return
        }
        // New rows start with an empty quantity and type "base"; guardar blocks any row whose
        // numero(cantidad) is not above zero.
        receta = receta + FilaReceta(
            ingredienteId = ing.id,
            nombre = ing.nombre,
            unidad = ing.unidad,
            cantidad = "",
            tipo = "base",
            precioAdicional = "",
            costoUnitario = ing.costo,
            cantidadPorUnidad = ing.cantidadPorUnidad,
            mermaPct = ing.mermaPct,
            existencia = ing.existencia,
        )
        _enfoques.tryEmit(ing.id)
    }

    fun cambiarFila(ingredienteId: Int, cambio: (FilaReceta) -> FilaReceta) {
        // Rows are matched by ingredienteId, which agregar keeps unique.
        receta = receta.map { if (it.ingredienteId == ingredienteId) cambio(it) else it }
    }

    fun quitar(ingredienteId: Int) {
        receta = receta.filterNot { it.ingredienteId == ingredienteId }
    }

    fun cambiarSeleccionMultiple(valor: Boolean) {
        seleccionMultiple = valor
    }

    fun guardar() {
        val producto = productoActivo ?: return
        // Blocks a second submission while one is running and saving when nothing changed.
        if (guardando || !hayCambios) return
        // The first row with a quantity not above zero stops the save: with quantities "2" and
        // "0", the second row is named in the message and focused.
        val faltante = receta.firstOrNull { numero(it.cantidad) <= 0.0 }
        if (faltante != null) {
            _avisos.tryEmit(AvisoReceta(R.string.cr_falta_cantidad, listOf(faltante.nombre)))
            _enfoques.tryEmit(faltante.ingredienteId)
            return
        }
        // Copia tomada antes de suspender: al terminar, lo guardado es exactamente lo enviado.
        val enviada = receta
        val multiple = seleccionMultiple
        guardando = true
        viewModelScope.launch {
            try {
                RecetasApi.guardar(
                    articuloId = producto.id,
                    lineas = enviada.map {
                        LineaAGuardar(
                            ingredienteId = it.ingredienteId,
                            cantidad = numero(it.cantidad),
                            tipoEnReceta = it.tipo,
                            precioAdicional = numero(it.precioAdicional),
                        )
                    },
                    seleccionMultiple = multiple,
                )
                // The baseline moves to what was sent only if that product is still open.
                if (productoActivo?.id == producto.id) {
                    recetaGuardada = enviada
                    seleccionMultipleGuardada = multiple
                }
                // A product counts as elaborated exactly when its saved recipe has rows; saving an
                // empty recipe clears the flag.
                val ahoraElaborado = enviada.isNotEmpty()
                productos = productos.map {
                    if (it.id == producto.id) {
                        it.copy(
                            esElaborado = ahoraElaborado,
                            seleccionMultiple = multiple,
                        )
                    } else {
                        it
                    }
                }
                // The open product is updated the same way so it matches its entry in productos.
                productoActivo = productoActivo?.let { p ->
                    if (p.id != producto.id) p else p.copy(
                        esElaborado = ahoraElaborado,
                        seleccionMultiple = multiple,
                    )
                }
                _avisos.tryEmit(AvisoReceta(R.string.cr_guardada_aviso, listOf(producto.nombre)))
            } catch (e: RecetasApi.ApiException) {
                avisar(e.message)
            } finally {
                // Reset on success and failure; after a failure the baseline is unchanged, so
                // hayCambios stays true.
                guardando = false
            }
        }
    }

    fun descartar() {
        if (productoActivo == null) return
        // Restores both the rows and the multiple-selection flag from the last load or save.
        receta = recetaGuardada
        seleccionMultiple = seleccionMultipleGuardada
    }

    private fun avisar(mensaje: String?) {
        // A missing message is replaced by a fixed fallback text.
        _avisos.tryEmit(AvisoReceta(mensaje = mensaje ?: "No se pudo completar la acción."))
    }

    // Listas derivadas (orden del backend intacto).
    val soloProductos: List<ProductoReceta>
        get() = productos.filter { it.esProducto }
    /**
     * Elaborated items that are also products appear only in soloProductos.
     */
    val soloElaborados: List<ProductoReceta>
        get() = productos.filter { it.esElaborado && !it.esProducto }
}
