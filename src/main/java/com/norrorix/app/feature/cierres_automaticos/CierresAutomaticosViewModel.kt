package com.norrorix.app.feature.cierres_automaticos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norrorix.app.core.network.CierreAutomatico
import com.norrorix.app.core.network.EntregasApi
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.ReporteVentaApi

import android.graphics.BitmapFactory

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * Estado de la pantalla "Cierres automáticos": el rango y el resultado
 * viven aquí y sobreviven a que la pantalla se recree o rote.
 *
 * Hay dos vistas: la lista de tarjetas y el detalle de una (con la foto de
 * evidencia ampliable); ambas atienden el mismo estado base, que vuelve
 * intacto al cerrar el detalle.
 */
class CierresAutomaticosViewModel : ViewModel() {
    /** Por defecto, la última semana. */
    var desde by mutableStateOf(LocalDate.now().minusDays(7)); private set
    var hasta by mutableStateOf(LocalDate.now()); private set
    var cierres: List<CierreAutomatico> by mutableStateOf(emptyList()); private set
    var negocio by mutableStateOf(""); private set
    /**
     * Starts true because init launches the first load right away.
     */
    var cargando by mutableStateOf(true); private set
    var mensajeError by mutableStateOf<String?>(null); private set
    /** Id de la tarjeta abierta (null = lista). Sobrevive a la rotación. */
    var seleccionadoId by mutableStateOf<Int?>(null); private set
    /** Foto de evidencia de la tarjeta abierta. */
    var foto by mutableStateOf<ImageBitmap?>(null); internal set
    /** Se pidió la foto y no llegó (cierre sin foto guardada = null, no esto). */
    var falloFoto by mutableStateOf(false); internal set
    /** La foto se está viendo a tamaño completo. */
    var fotoAmpliada by mutableStateOf(false)

    /**
     * Null when no card is open or the open id is missing from the current list.
     */
    val seleccionado: CierreAutomatico? get() = cierres.firstOrNull { it.id == seleccionadoId }

    fun cambiarDesde(fecha: LocalDate) {
        desde = fecha
        // Keeps desde on or before hasta: a later start drags the end along.
        if (hasta.isBefore(fecha)) hasta = fecha
    }

    fun cambiarHasta(fecha: LocalDate) {
        hasta = fecha
        // Mirror rule: an earlier end pulls the start back.
        if (desde.isAfter(fecha)) desde = fecha
    }

    fun cargar() {
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                // LocalDate.toString gives ISO yyyy-MM-dd for both bounds.
                val data = EntregasApi.cierres(desde.toString(), hasta.toString())
                cierres = data.cierres
                negocio = data.negocio
                // Si la tarjeta abierta salió del rango, no dejar un detalle huérfano.
                if (cierres.none { it.id == seleccionadoId }) cerrarDetalle()
            } catch (e: EntregasApi.ApiException) {
                mensajeError = e.message
            } finally {
                // Runs however the request ends, so loading is cleared even on error.
                cargando = false
            }
        }
    }

    /** Abre el detalle de una tarjeta y pide su foto de evidencia (si tiene una guardada). */
    fun abrirDetalle(cierre: CierreAutomatico) {
        seleccionadoId = cierre.id
        // Clear the previous card's photo state first so it never shows under the new card while
        // loading or when it has no photo.
        foto = null
        falloFoto = false
        fotoAmpliada = false
        // Solo pedir si hay foto guardada.
        if (!cierre.tieneFoto) return
        viewModelScope.launch {
            val img = try {
                ReporteVentaApi.descargarImagen("/api/entregas/${cierre.id}/evidencia")
                    .let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    ?.asImageBitmap()
            } catch (e: LobbyApi.ApiException) {
                // A failed download is treated like an undecodable image.
                null
            }
            // Si el usuario ya salió o abrió otra tarjeta mientras bajaba, descartar.
            if (seleccionadoId != cierre.id) return@launch
            foto = img
            // True for a download error or for bytes BitmapFactory cannot decode.
            falloFoto = img == null
        }
    }

    fun cerrarDetalle() {
        seleccionadoId = null
        foto = null
        falloFoto = false
        fotoAmpliada = false
    }

    init {
        cargar()
    }
}
