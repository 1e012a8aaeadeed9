package com.norrorix.app.feature.crear_articulo

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.ArticuloCreado
import com.norrorix.app.core.network.CrearArticuloApi
import com.norrorix.app.core.network.CrearArticuloApi.ApiException
import com.norrorix.app.feature.actualizar_articulo.AjusteFoto
import com.norrorix.app.feature.actualizar_articulo.AvisoArticulo
import com.norrorix.app.feature.actualizar_articulo.FichaArticuloViewModel
import com.norrorix.app.feature.actualizar_articulo.FormArticulo
import com.norrorix.app.feature.actualizar_articulo.aUnidadBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Da de alta un artículo nuevo con `CrearArticuloApi`; el formulario, la foto y los avisos
 * vienen de `FichaArticuloViewModel`.
 */
class CrearArticuloViewModel(app: Application) : FichaArticuloViewModel(app) {

    /**
     * Un alta que falló **sin respuesta** (caída/timeout) pudo haberse creado ya en el
     * servidor. Si se reintenta con el mismo nombre y el servidor lo rechaza, se busca el
     * artículo por nombre y se recupera en vez de dar el error.
     * Cualquier otro nombre, o un intento ya respondido, se comporta como un alta normal.
     */
    private var nombreSinRespuesta: String? = null

    /** True mientras se guarda (una sola petición a la vez). */
    var creando by mutableStateOf(false)
        private set

    /**
     * True tras un alta exitosa; vuelve a false al empezar otra.
     * [ultimoCreado] es el artículo recién dado de alta.
     */
    var creado by mutableStateOf(false)
        private set
    var ultimoCreado: ArticuloCreado? by mutableStateOf(null)
        private set

    init {
        form = formVacio()
    }

    /** Guarda el artículo con el formulario actual. */
    fun crear() {
        // A second call while a save is in flight is ignored.
        if (creando) return
        // The fields are read once here, so edits made while the request is running do not change
        // what is sent.
        val f = form
        val nombre = f.nombre.trim()
        if (nombre.isEmpty()) { avisarTexto(R.string.aa_nombre_obligatorio); return }
        if (f.unidad.isBlank()) { avisarTexto(R.string.aa_elija_unidad); return }
        if (!f.producto && !f.base && !f.elaborado && !f.insumo) {
            avisarTexto(R.string.aa_elija_tipo); return
        }
        // Coherencia: «mostrar en carta» solo cuenta con «ver carta» activo; si no, se apaga.
        val mostrarCarta = f.verCarta && f.mostrarCarta
        // The form is corrected as well, so the switch shown matches what gets sent.
        if (!f.verCarta && f.mostrarCarta) {
            form = f.copy(mostrarCarta = false)
        }

        fun bool(b: Boolean) = if (b) "1" else "0"
        // For example, " 1,5 " becomes "1.5", and a blank entry becomes the default (such as "0"
        // or "1").
        fun num(s: String, vacio: String) = s.trim().replace(',', '.').ifBlank { vacio }

        val campos = linkedMapOf(
            "es_producto" to bool(f.producto),
            "es_base" to bool(f.base),
            "es_elaborado" to bool(f.elaborado),
            "es_insumo" to bool(f.insumo),
            "nombre" to nombre,
            "categoria" to f.categoria.trim(),
            "unidad" to f.unidad,
            "costo" to num(f.costo, "0"),
            "precio_venta" to num(f.precioVenta, "0"),
            "referencia" to f.referencia.trim(),
            "cantidad_por_unidad" to num(f.cantidadPorUnidad, "1"),
            "merma_pct" to num(f.merma, "0"),
            "existencia" to aUnidadBase(f.existencia, f.cantidadPorUnidad),
            "existencia_minima" to aUnidadBase(f.existenciaMinima, f.cantidadPorUnidad),
            "service_area" to f.lugar,
            "impuesto_tipo" to f.impuesto,
            "activo" to bool(f.activo),
            // Preparación y carta.
            "espreparado" to bool(f.preparado),
            "rendimiento_porciones" to num(f.rendimiento, "1"),
            "tiempo_preparacion_min" to num(f.tiempo, "0"),
            "equipo_preparacion" to f.equipo.trim(),
            "modo_preparacion" to f.modo.trim(),
            "mostrar_en_carta" to bool(mostrarCarta),
            "orden_carta" to num(f.ordenCarta, "0"),
            "descripcion_carta" to f.descripcionCarta.trim(),
        )
        val fotoBase = if (fotoTocada) foto else null  // solo se manda la foto si se tocó
        val ajusteFoto = ajuste  // se capta el ajuste actual antes de lanzar
        // The success state is reset before launching, so an earlier success does not show during
        // this attempt.
        creado = false
        ultimoCreado = null
        creando = true
        viewModelScope.launch {
            try {
                // The photo is exported on the Default dispatcher to keep image work off the main
                // thread.
                val bytes = fotoBase?.let { bmp -> withContext(Dispatchers.Default) { ajusteFoto.exportar(bmp) } }
                val articulo = try {
                    CrearArticuloApi.crear(campos, bytes)
                } catch (e: ApiException) {
                    if (e.sinRespuesta) {
                        // The trimmed name is stored, the same value the retry comparison uses.
                        nombreSinRespuesta = nombre
                        throw e  // la carga pudo haber prosperado: se avisa, no se asume
                    }
                    // Recovery applies only when this request was rejected and an earlier attempt
                    // with the same trimmed name (ignoring case) got no response. The article
                    // found by name is then treated as the one just created.
                    if (e.rechazado &&
                        nombreSinRespuesta?.equals(nombre, ignoreCase = true) == true) {
                        // Reintento de un alta cuya respuesta se perdió: se busca el artículo
                        // ya creado con ese nombre; si no aparece, queda el error original.
                        CrearArticuloApi.buscarPorNombre(nombre) ?: throw e
                    } else {
                        throw e
                    }
                }
                // The marker is cleared after any success, so a later rejection of the same name
                // is reported as a normal error instead of triggering a lookup.
                nombreSinRespuesta = null
                emitir(AvisoArticulo(R.string.ca_creado, listOf(articulo.nombre)))
                creado = true
                ultimoCreado = articulo
                limpiar()
                cargarCategorias()
            } catch (e: ApiException) {
                avisar(e.message)
            } finally {
                // Runs on success and on failure, so the form never stays locked.
                creando = false
            }
        }
    }

    /** El borrador de un alta nueva. */
    private fun formVacio() = FormArticulo()

    /** Vuelve a un formulario vacío (tras guardar). */
    private fun limpiar() {
        form = formVacio()
        foto = null
        ajuste = AjusteFoto()
        fotoTocada = false
    }
}
