package com.norrorix.app.feature.actualizar_articulo

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.norrorix.app.R
import com.norrorix.app.core.network.ActualizarArticuloApi

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base común de la ficha de artículo: formulario, foto, tipos, categorías y lugares.
 * Las subclases completan el comportamiento propio de cada pantalla.
 */
abstract class FichaArticuloViewModel(app: Application) : AndroidViewModel(app) {

    var form by mutableStateOf(FormArticulo())
        protected set

    /** Lugares y nombres de categoría disponibles. */
    var lugares by mutableStateOf(listOf<String>())
        private set
    var categorias by mutableStateOf(listOf<String>())
        private set

    // ── Foto (original + ajuste no destructivo) ──────────────────
    var foto by mutableStateOf<Bitmap?>(null)
        protected set
    var ajuste by mutableStateOf(AjusteFoto())
        protected set
    /** true si la foto se eligió o se retocó. */
    var fotoTocada by mutableStateOf(false)
        protected set

    /**
     * tryEmit never suspends. Up to 8 pending avisos are buffered for slow collectors; beyond that
     * they are dropped. With no collector, an aviso is lost.
     */
    private val _avisos = MutableSharedFlow<AvisoArticulo>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoArticulo> = _avisos.asSharedFlow()

    init {
        cargarCategorias()
        viewModelScope.launch {
            runCatching { ActualizarArticuloApi.lugares() }
                .onSuccess { lugares = it }
                .onFailure { avisar(it.message) }
        }
    }

    fun cargarCategorias() {
        viewModelScope.launch {
            // Failures are ignored here, unlike the places load, which reports its error.
            runCatching { ActualizarArticuloApi.categorias() }.onSuccess { categorias = it }
        }
    }

    /** Edición genérica del formulario. */
    fun editar(cambio: (FormArticulo) -> FormArticulo) { form = cambio(form) }

    fun marcarTipo(tipo: String, marcado: Boolean) {
        if (!marcado) { form = form.conTipo(tipo, false); return }
        // getValue throws if tipo has no entry in INCOMPATIBLES.
        val estorban = INCOMPATIBLES.getValue(tipo).filter { form.tiene(it) }
        var f = form.conTipo(tipo, true)
        estorban.forEach { f = f.conTipo(it, false) }   // desmarca los tipos incompatibles ya marcados
        form = f
        if (estorban.isNotEmpty()) {
            // Names only the first type that was unmarked, even if several were.
            emitir(AvisoArticulo(R.string.aa_tipos_incompatibles, argsRes = listOf(nombreTipo(tipo), nombreTipo(estorban.first()))))
        }
    }

    /** Decodifica la imagen acotando su lado mayor a 3200 px y la deja en pantalla sin subirla aún.
     *  Las imágenes menores se quedan a su tamaño real. */
    fun elegirFoto(uri: Uri) {
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.Default) {
                runCatching {
                    val resolver = getApplication<Application>().contentResolver
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val source = ImageDecoder.createSource(resolver, uri)
                        // Software allocation keeps the pixels readable from the CPU.
                        ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                            val mayor = max(info.size.width, info.size.height)
                            // Example: a 6400x4800 image gives escala 0.5 and decodes at
                            // 3200x2400. Decoding straight to the smaller size avoids holding the
                            // full-size bitmap in memory.
                            if (mayor > 3200) {   // reduce durante la decodificación
                                val escala = 3200f / mayor
                                decoder.setTargetSize(
                                    (info.size.width * escala).toInt(),
                                    (info.size.height * escala).toInt(),
                                )
                            }
                        }
                    } else {
                        // On this path the image is never downscaled. A null stream or undecodable
                        // data leaves bmp null.
                        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                }.getOrNull()
            }
            // Any exception during decoding also ends here, because getOrNull turns it into null.
            if (bmp == null) { avisarTexto(R.string.aa_foto_error); return@launch }
            foto = bmp
            // The previous adjustment belongs to the old bitmap, so a new photo starts unadjusted.
            ajuste = AjusteFoto()
            fotoTocada = true
        }
    }

    /** Gesto continuo del visor de ajuste: zoom por [factorZoom] y desplazamiento [dx]/[dy] (px). */
    fun gestoFoto(dx: Float, dy: Float, factorZoom: Float, vistaPx: Float) {
        val bmp = foto ?: return
        var a = ajuste
        // The zoom factor multiplies the current zoom instead of replacing it.
        if (factorZoom != 1f) a = a.conZoom(a.zoom * factorZoom, bmp.width, bmp.height)
        if (dx != 0f || dy != 0f) a = a.mover(dx, dy, vistaPx, bmp.width, bmp.height)
        // Marks the photo as touched only if the gesture changed the adjustment, so an idle frame
        // leaves it unchanged.
        if (a != ajuste) { ajuste = a; fotoTocada = true }
    }

    /** Slider explícito de zoom (el pellizco del visor va por [gestoFoto]). */
    fun zoomFoto(valor: Float) {
        val bmp = foto ?: return
        ajuste = ajuste.conZoom(valor, bmp.width, bmp.height)
        fotoTocada = true
    }

    /** Retoques no destructivos. La foto original nunca se toca; cada operación trabaja sobre [ajuste]. */
    fun retocarFoto(cambio: (AjusteFoto) -> AjusteFoto) {
        if (foto == null) return
        ajuste = cambio(ajuste)
        fotoTocada = true
    }

    /** Borra todos los retoques y vuelve a la foto original. */
    fun restablecerFoto() { if (foto != null) ajuste = AjusteFoto() }

    fun emitir(aviso: AvisoArticulo) { _avisos.tryEmit(aviso) }
    protected fun avisarTexto(@StringRes msg: Int) = emitir(AvisoArticulo(msg))
    fun avisar(mensaje: String?) = emitir(AvisoArticulo(mensaje = mensaje ?: "No se pudo completar la acción."))
}

/**
 * Each pair is listed in both directions, so checking either type finds the conflict.
 */
internal val INCOMPATIBLES: Map<String, List<String>> =
    mapOf(
        "producto" to listOf("base", "insumo"),
        "base" to listOf("producto", "elaborado"),
        "elaborado" to listOf("base", "insumo"),
        "insumo" to listOf("producto", "elaborado"),
    )

// cantidadPorUnidad = N «unidades base» por unidad de venta. Defensivo: si viene
// absurdo (<=0 / NaN) se trata como 1 (unidad directa — mismo número).
private fun presentacion(cantidadPorUnidad: Double): Double =
    if (cantidadPorUnidad > 0.0 && !cantidadPorUnidad.isNaN()) cantidadPorUnidad else 1.0

/**
 * Pura: unidad de venta → unidad base.
 * `base = valor × cant` (3 decimales, sin notación científica, sin ceros sobrantes).
 * `cant ≤ 0`/inválido se trata como 1 (unidad directa — mismo número).
 */
fun aUnidadBase(
    valor: String,
    cantidadPorUnidad: String,
): String {
    // A comma is read as the decimal point; text that doesn't parse counts as 0.
    val v = valor.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    // Unparseable text counts as 1, the same as a direct unit.
    val cant = cantidadPorUnidad.trim().replace(',', '.').toDoubleOrNull() ?: 1.0
    val base = v * presentacion(cant)
    // BigDecimal(Double) takes the exact binary value before rounding half-up to 3 decimals;
    // toPlainString keeps stripped whole numbers like 10 (scale -1) from printing as 1E+1.
    // Example: "2,5" and "4" give "10".
    return BigDecimal(base)
        .setScale(3, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
}

/**
 * Pura: unidad base → unidad de venta (inversa de [aUnidadBase]).
 * Divide por [cantidadPorUnidad] (= cant). `cant ≤ 0`/inválido → trata como 1.
 */
fun desdeUnidadBase(
    base: Double,
    cantidadPorUnidad: Double,
): Double = base / presentacion(cantidadPorUnidad)

/* ----------------------------------------------------------------- helpers */

internal fun nombreTipo(tipo: String): Int =
    when (tipo) {
        "producto" -> R.string.aa_producto
        "base" -> R.string.aa_base
        "elaborado" -> R.string.aa_elaborado
        else -> R.string.aa_insumo
    }

/**
 * Any unrecognised tipo falls through to insumo.
 */
internal fun FormArticulo.conTipo(
    tipo: String,
    valor: Boolean,
): FormArticulo =
    when (tipo) {
        "producto" -> copy(producto = valor)
        "base" -> copy(base = valor)
        "elaborado" -> copy(elaborado = valor)
        else -> copy(insumo = valor)
    }

internal fun FormArticulo.tiene(tipo: String): Boolean =
    when (tipo) {
        "producto" -> producto
        "base" -> base
        "elaborado" -> elaborado
        else -> insumo
    }
