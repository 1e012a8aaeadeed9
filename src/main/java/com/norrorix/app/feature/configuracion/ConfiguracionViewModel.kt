package com.norrorix.app.feature.configuracion

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.ConfigVentasMoneda
import com.norrorix.app.core.network.ConfiguracionApi
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.TasaSugerida
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Muestra un número sin ceros finales y usando coma decimal. */
fun numeroTexto(valor: Double): String {
    // 2.50 becomes "2,5"; toPlainString keeps 100.0 as "100" instead of "1E+2".
    val texto = BigDecimal.valueOf(valor).stripTrailingZeros().toPlainString()
    return texto.replace('.', ',')
}

/** Deja sólo dígitos y un separador decimal (coma o punto), máximo [maxDecimales] después. */
private fun filtrar(texto: String, maxDecimales: Int): String {
    val sb = StringBuilder()
    var huboSeparador = false
    var decimales = 0
    // With maxDecimales 2, "1.2.345" yields "1,23": later separators and extra decimals are
    // dropped.
    for (letra in texto) {
        when {
            letra.isDigit() ->
                if (!huboSeparador) sb.append(letra)
                else if (decimales < maxDecimales) { sb.append(letra); decimales++ }
            (letra == '.' || letra == ',') && !huboSeparador -> { sb.append(','); huboSeparador = true }
        }
    }
    return sb.toString()
}

/**
 * Módulo de Configuración: Ventas y Moneda.
 *
 * El cajero edita los valores directamente con inputs editables (propina
 * sugerida, tasa de cambio + botón "Traer tasa del día", moneda base /
 * destino / decimales). Cada cambio pega al PUT correspondiente y aplica
 * el snapshot devuelto por el servidor.
 */
class ConfiguracionViewModel(app: Application) : AndroidViewModel(app) {

    var ventas by mutableStateOf<ConfigVentasMoneda?>(null)
        private set

    var cargando by mutableStateOf(true)
        private set

    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Texto editable de la propina sugerida. */
    var propinaTexto by mutableStateOf("")
        private set

    /** Texto editable de la tasa de cambio. */
    var tasaTexto by mutableStateOf("")
        private set

    /** Fuente de la última tasa sugerida (o el error al consultarla). */
    var tasaFuente by mutableStateOf("")
        private set

    var guardando by mutableStateOf(false)
        private set

    /**
     * The eight-slot buffer lets tryEmit hand over notices without suspending. With no collector
     * subscribed, a notice is dropped rather than queued for later.
     */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos: SharedFlow<String> = _avisos.asSharedFlow()

    /** Clave de la sección desplegada (null = todas plegadas). */
    var seccionAbierta by mutableStateOf<String?>(null)
        private set

    /** Despliega/pliega una sección (una sola sección abierta a la vez). */
    fun alternarSeccion(clave: String) {
        // Tapping the open section closes it, and tapping another one replaces it, so at most one
        // key is ever held.
        seccionAbierta = if (seccionAbierta == clave) null else clave
    }

    /** Permiso para editar los controles de esta sección. */
    val puedeEditar get() = Permisos.puede("configuracion_editar")

    /**
     * cargando starts true, so the screen shows loading until this first GET finishes.
     */
    init { cargar() }

    /** GET del snapshot de ventas+moneda. */
    fun cargar() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                aplicar(ConfiguracionApi.ventasMoneda())
            } catch (e: LobbyApi.ApiException) {
                mensajeError = e.message
            } finally {
                // This runs on success and on error alike, so the loading state never stays stuck
                // on.
                cargando = false
            }
        }
    }

    /** Refleja un snapshot nuevo en la pantalla (datos + inputs editables). */
    private fun aplicar(cfg: ConfigVentasMoneda) {
        ventas = cfg
        propinaTexto = numeroTexto(cfg.propinaSugeridaPct)
        tasaTexto = numeroTexto(cfg.tasaCambio)
    }

    // ── Ventas: propina sugerida ─────────────────────────────────────────

    /** Edición del input de propina (filtra a 2 decimales / 6 caracteres). */
    fun cambiarPropina(texto: String) {
        // take(6) caps the already filtered text, so a long paste is cut instead of rejected.
        propinaTexto = filtrar(texto, 2).take(6)
    }

    /** Guarda la propina tipeada; si el input quedó vacío, restaura el valor guardado. */
    fun guardarPropina() {
        val v = ventas ?: return
        val txt = propinaTexto.trim()
        // A blank input is never sent. The last saved value is put back instead.
        if (txt.isEmpty()) { propinaTexto = numeroTexto(v.propinaSugeridaPct); return }
        guardar(propina = txt, aviso = { cfg ->
            texto(R.string.cfg_propina_guardada, numeroTexto(cfg.propinaSugeridaPct))
        })
    }

    // ── Moneda: tasa del día + moneda base / destino / decimales ────────

    /** Edición del input de tasa (filtra a 8 decimales / 20 caracteres). */
    fun cambiarTasa(texto: String) {
        tasaTexto = filtrar(texto, 8).take(20)
    }

    /** Guarda la tasa tipeada; si el input quedó vacío, restaura el valor guardado. */
    fun guardarTasa() {
        val txt = tasaTexto.trim()
        if (txt.isEmpty()) { ventas?.let { tasaTexto = numeroTexto(it.tasaCambio) }; return }
        guardar(tasa = txt, aviso = { texto(R.string.cfg_moneda_actualizada) })
    }

    /**
     * Cambia la moneda base y/o destino. Con monedas distintas se consulta
     * la tasa sugerida y se guarda junto al par; si la consulta falla se
     * guarda el par sin tasa. Misma moneda en ambos lados ⇒ tasa 1.
     */
    fun cambiarMoneda(base: String? = null, destino: String? = null) {
        val v = ventas ?: return
        val nuevaBase = base ?: v.monedaBase
        val nuevoDestino = destino ?: v.monedaDestino
        // If neither currency actually changed, no request is made.
        if (nuevaBase == v.monedaBase && nuevoDestino == v.monedaDestino) return
        if (nuevaBase == nuevoDestino) {
            tasaFuente = ""
            // The raw base/destino arguments are passed, not nuevaBase/nuevoDestino, so only the
            // side the caller changed is sent. The other side goes as null, which guardar leaves
            // out.
            guardar(base = base, destino = destino, tasa = "1",
                aviso = { texto(R.string.cfg_moneda_actualizada) })
            return
        }
        tasaFuente = texto(R.string.cfg_consultando_tasa)
        // This stays set during the rate lookup and is cleared just before guardar sets it again
        // for the PUT.
        guardando = true
        viewModelScope.launch {
            val ref = try {
                ConfiguracionApi.tasaSugerida(nuevaBase, nuevoDestino)
            } catch (e: LobbyApi.ApiException) {
                // A null message leaves only the prompt asking the user to type the rate.
                tasaFuente = (e.message ?: "") + texto(R.string.cfg_escriba_tasa)
                null
            }
            ref?.let { tasaFuente = textoFuente(it) }
            guardando = false
            // When the lookup failed, ref is null and the pair is saved without a rate.
            guardar(base = base, destino = destino, tasa = ref?.let { numeroTexto(it.tasa) },
                aviso = { texto(R.string.cfg_moneda_actualizada) })
        }
    }

    /** Re-consulta la tasa oficial del día y la guarda de inmediato. */
    fun traerTasaOficial() {
        val v = ventas ?: return
        // Equal currencies have no rate to look up.
        if (v.monedaBase == v.monedaDestino) return
        tasaFuente = texto(R.string.cfg_consultando_tasa)
        guardando = true
        viewModelScope.launch {
            try {
                val ref = ConfiguracionApi.tasaSugerida(v.monedaBase, v.monedaDestino)
                tasaFuente = textoFuente(ref)
                guardando = false
                guardar(tasa = numeroTexto(ref.tasa),
                    aviso = { texto(R.string.cfg_moneda_actualizada) })
            } catch (e: LobbyApi.ApiException) {
                tasaFuente = (e.message ?: "") + texto(R.string.cfg_escriba_tasa)
                // On lookup failure nothing is saved, and the typed rate is left as it was.
                guardando = false
            }
        }
    }

    fun cambiarDecimales(decimales: Int?) {
        // The same value, including null == null, sends no PUT.
        if (ventas?.decimales == decimales) return
        // true forces the field to be sent even when decimales is null, which clears it.
        guardar(decimales = true to decimales,
            aviso = { texto(R.string.cfg_moneda_actualizada) })
    }

    /**
     * Único llamado de escritura (PUT). [aviso] recibe el snapshot NUEVO
     * del servidor. `decimales` es un par (se envía, valor) para poder
     * mandar también el null. Si falla, se restaura el snapshot anterior.
     */
    private fun guardar(
        propina: String? = null,
        base: String? = null,
        destino: String? = null,
        tasa: String? = null,
        decimales: Pair<Boolean, Int?> = false to null,
        aviso: (ConfigVentasMoneda) -> String,
    ) {
        // The snapshot is captured before the request, so a failure can restore the inputs to it.
        val v = ventas ?: return
        guardando = true
        viewModelScope.launch {
            try {
                val nuevo = ConfiguracionApi.guardarVentasMoneda(propina, base, destino, tasa, decimales)
                // The server's snapshot replaces both the data and the input texts.
                aplicar(nuevo)
                _avisos.tryEmit(aviso(nuevo))
            } catch (e: LobbyApi.ApiException) {
                // Restaura los inputs a los valores que SÍ están guardados.
                aplicar(v)
                // A null message still emits an empty notice.
                _avisos.tryEmit(e.message ?: "")
            } finally {
                guardando = false
            }
        }
    }

    private fun texto(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    /**
     * When fecha is blank, only fuente is shown, with no " · " separator.
     */
    private fun textoFuente(ref: TasaSugerida): String =
        ref.fuente + (if (ref.fecha.isNotBlank()) " · ${ref.fecha}" else "")
}
