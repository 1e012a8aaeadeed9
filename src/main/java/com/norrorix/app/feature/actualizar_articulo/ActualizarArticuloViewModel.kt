package com.norrorix.app.feature.actualizar_articulo

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.ActualizarArticuloApi
import com.norrorix.app.core.network.ArticuloBuscado
import com.norrorix.app.core.network.ArticuloEditable
import com.norrorix.app.core.network.IngredienteVista
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Actualizar artículo existente: busca por nombre, precarga el registro y guarda
 * la ficha. [limpiar] deja la pantalla lista para otro artículo. La ficha
 * compartida sale de [FichaArticuloViewModel].
 */
class ActualizarArticuloViewModel(app: Application) : FichaArticuloViewModel(app) {
    private var precargado: Int? = null

    var busqueda by mutableStateOf("")
        private set
    var resultados by mutableStateOf<List<ArticuloBuscado>>(emptyList())
        private set
    var mostrandoResultados by mutableStateOf(false)
        private set
    var articuloId by mutableStateOf<Int?>(null)
        private set
    var receta by mutableStateOf<List<IngredienteVista>>(emptyList())
        private set
    var cargando by mutableStateOf(false)
        private set

    val tieneReceta get() = receta.isNotEmpty()
    var guardando by mutableStateOf(false)
        private set

    /** Escribe cada tecla; tras una pausa consulta el servidor (no por letra). */
    private var busquedaJob: Job? = null
    fun cambiarBusqueda(texto: String) {
        busqueda = texto
        // Only the latest text may query: a call arriving within 150 ms cancels the previous one
        // during its delay, before any request.
        busquedaJob?.cancel()
        if (texto.isBlank()) {
            resultados = emptyList(); mostrandoResultados = false; return
        }
        busquedaJob = viewModelScope.launch {
            delay(150) // anti-rebote: espera a que el cajero termine de escribir
            try {
                /* Trim solo al mandar, sin tocar lo que el cajero escribe. */
                val buscado = ActualizarArticuloApi.buscar(texto.trim())
                resultados = buscado
                mostrandoResultados = true
            } catch (e: ActualizarArticuloApi.ApiException) {
                avisar(e.message)
            }
        }
    }

    /** Carga el artículo para editarlo. */
    fun seleccionar(id: Int) {
        mostrandoResultados = false
        // Cancels a pending search so its late results can't reopen the list over the loaded
        // article.
        busquedaJob?.cancel()
        cargando = true
        viewModelScope.launch {
            try {
                val a = ActualizarArticuloApi.cargar(id)
                /* Un artículo inactivo no se edita aquí. */
                if (!a.articulo.activo) {
                    // Returning here still runs finally, so cargando is reset; the form keeps
                    // whatever was shown before.
                    avisarTexto(R.string.aa_inactivo_no_editable); return@launch
                }
                // Receta must be set before pintar, which reads tieneReceta to decide the
                // preparado checkbox.
                receta = a.receta
                pintar(a.articulo)
                // Assigned directly rather than through cambiarBusqueda, so showing the name does
                // not fire a new search.
                busqueda = a.articulo.nombre
            } catch (e: ActualizarArticuloApi.ApiException) {
                avisar(e.message)
            } finally {
                cargando = false
            }
        }
    }

    /**
     * Carga el artículo [id] solo si no es ya el cargado: un segundo toque
     * sobre el mismo artículo se ignora.
     */
    fun precargar(id: Int) {
        // Recorded before the load runs, so a repeat of the same id is skipped whatever that
        // load's outcome.
        if (precargado == id) return
        precargado = id
        seleccionar(id)
    }

    private fun pintar(a: ArticuloEditable) {
        articuloId = a.id
        form = FormArticulo(
            nombre = a.nombre, categoria = a.categoria,
            producto = a.esProducto, base = a.esBase, elaborado = a.esElaborado, insumo = a.esInsumo,
            unidad = a.unidad,
            costo = a.costo.num(), precioVenta = a.precioVenta.num(),
            referencia = a.referencia,
            cantidadPorUnidad = a.cantidadPorUnidad.num(), merma = a.mermaPct.num(),
            /* El servidor da las existencias en unidad base; la ficha las muestra
               en la presentación. */
            existencia = desdeUnidadBase(a.existencia, a.cantidadPorUnidad).num(),
            existenciaMinima = desdeUnidadBase(a.existenciaMinima, a.cantidadPorUnidad).num(),
            lugar = a.lugar, impuesto = a.impuestoTipo, activo = a.activo,
            preparado = a.preparado || tieneReceta,
            rendimiento = a.rendimientoPorciones.num(),
            tiempo = a.tiempoPreparacionMin.num(),
            equipo = a.equipoPreparacion,
            modo = a.modoPreparacion,
            mostrarCarta = a.mostrarEnCarta,
            ordenCarta = a.ordenCarta.num(),
            descripcionCarta = a.descripcionCarta)
        // Clears the previous article's photo until the download finishes.
        foto = null; ajuste = AjusteFoto(); fotoTocada = false
        viewModelScope.launch {
            // The photo arrives asynchronously; by then another article may be loaded or the
            // cashier may have picked a photo, hence the check before painting.
            val bytes = ActualizarArticuloApi.descargarFoto(a.urlimagen) ?: return@launch
            val bmp = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            /* Se pinta solo si la ficha sigue siendo la misma y el cajero no
               tocó la foto a mano. */
            if (articuloId == a.id && !fotoTocada) {
                foto = bmp
            }
        }
    }

    /**
     * Valida y guarda la ficha en el servidor; si el artículo quedó inactivo,
     * limpia la ficha.
     */
    fun guardar() {
        val id = articuloId ?: return
        // Ignores further taps while a save is in flight.
        if (guardando) return
        // Snapshot: edits made during the save are not sent.
        val f = form
        val nombreTrim = f.nombre.trim()
        if (nombreTrim.isEmpty()) { avisarTexto(R.string.aa_nombre_obligatorio); return }
        if (f.unidad.isBlank()) { avisarTexto(R.string.aa_elija_unidad); return }
        if (!f.producto && !f.base && !f.elaborado && !f.insumo) { avisarTexto(R.string.aa_elija_tipo); return }

        /* "Mostrar en carta" solo se manda si la carta está habilitada; si no,
         * se desmarca en la ficha. */
        val verCartaEfectivo = f.verCarta
        val mostrarEnCartaEfectivo = verCartaEfectivo && f.mostrarCarta
        if (!f.verCarta && f.mostrarCarta) {
            // Only the displayed form is corrected; the map below already uses the effective
            // value.
            form = f.copy(mostrarCarta = false)
        }

        /* Campos a mandar; un número vacío va con su valor por defecto. */
        fun flag(b: Boolean) = if (b) "1" else "0"
        // Example: " 12,5 " becomes "12.5"; a blank field becomes def.
        fun num(s: String, def: String) = s.trim().replace(',', '.').ifBlank { def }
        val cambios = linkedMapOf<String, String>(
            "es_producto" to flag(f.producto), "es_base" to flag(f.base),
            "es_elaborado" to flag(f.elaborado), "es_insumo" to flag(f.insumo),
            "nombre" to nombreTrim, "categoria" to f.categoria.trim(),
            "unidad" to f.unidad,
            "precio_venta" to num(f.precioVenta, "0"),
            "referencia" to f.referencia.trim(),
            "cantidad_por_unidad" to num(f.cantidadPorUnidad, "1"),
            "merma_pct" to num(f.merma, "0"), "existencia_minima" to aUnidadBase(f.existenciaMinima, f.cantidadPorUnidad),
            "service_area" to f.lugar, "impuesto_tipo" to f.impuesto, "activo" to flag(f.activo),
            /* Es preparado = casilla manual o tiene receta. */
            "espreparado" to flag(f.preparado || tieneReceta),
            "rendimiento_porciones" to num(f.rendimiento, "1"), "tiempo_preparacion_min" to num(f.tiempo, "0"),
            "equipo_preparacion" to f.equipo.trim(), "modo_preparacion" to f.modo.trim(),
            "mostrar_en_carta" to flag(mostrarEnCartaEfectivo),
            "orden_carta" to num(f.ordenCarta, "0"), "descripcion_carta" to f.descripcionCarta.trim())
        /* Con receta, el costo y la existencia no se mandan desde aquí. */
        if (!tieneReceta) {
            // Without a recipe, costo and existencia are sent; existencia is converted back to
            // base units like existencia_minima.
            cambios["costo"] = num(f.costo, "0"); cambios["existencia"] = aUnidadBase(f.existencia, f.cantidadPorUnidad)
        }
        // Captured before launching so the upload uses the photo and crop as they were at the tap;
        // an untouched photo is not re-sent.
        val editable = fotoTocada
        val foto = if (editable) foto else null
        val ajuste = ajuste
        guardando = true
        viewModelScope.launch {
            try {
                val jpeg = if (foto != null) withContext(Dispatchers.Default) { ajuste.exportar(foto) } else null
                val r = ActualizarArticuloApi.guardar(id, cambios, jpeg)
                emitir(AvisoArticulo(R.string.aa_actualizado, listOf(r.nombre)))
                cargarCategorias()
                // An inactive result clears the form, since inactive articles can't be edited
                // here; otherwise the server's copy is repainted. The name is assigned directly,
                // so no search fires.
                if (!r.activo) limpiar() else { pintar(r); busqueda = r.nombre }
            } catch (e: ActualizarArticuloApi.ApiException) {
                avisar(e.message)
            } finally {
                guardando = false
            }
        }
    }

    /** Limpia la ficha para arrancar con otro artículo. */
    private fun limpiar() {
        // Search results are emptied too, so the list can't show entries from the previous search.
        articuloId = null; form = FormArticulo(); receta = emptyList()
        foto = null; ajuste = AjusteFoto(); fotoTocada = false
        busqueda = ""; resultados = emptyList()
    }
}

/**
 * Rounds to 3 decimals without exponent: 1.23456 → "1.235", 10.0 → "10".
 */
private fun Double.num(): String =
    BigDecimal(this).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
