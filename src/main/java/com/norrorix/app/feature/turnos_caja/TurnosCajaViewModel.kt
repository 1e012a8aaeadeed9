package com.norrorix.app.feature.turnos_caja

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.MetodoTurno
import com.norrorix.app.core.network.MovimientoTurno
import com.norrorix.app.core.network.ResumenTurno
import com.norrorix.app.core.network.Turno
import com.norrorix.app.core.network.TurnosCajaApi
import com.norrorix.app.core.turnos.GestorTurnoCaja
import com.norrorix.app.ui.components.carrito.formatoMoneda
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

// ── Helpers de dominio ────────────────────
private fun r2(v: Double): Double = (v * 100.0).roundToLong() / 100.0

/**
 * Recalcula el sistema de cada método de pago (ingresos menos egresos; el
 * efectivo además suma la base y resta retiros y gastos en efectivo) y el
 * esperado total como suma de esos sistemas.
 */
private fun recalcular(r: ResumenTurno): ResumenTurno {
    val porMetodo = r.porMetodo.map { m ->
        val ingresos = m.ventas + m.abonoCredito + m.anticipos + m.devolucionCompra
        val egresos = m.compras + m.abonoProveedor
        m.copy(
            sistema = r2(
                if (m.esEfectivo) {
                    // Cash example: ingresos 100, base 50, retiros 20, gastos 10, egresos 5 gives
                    // 115.
                    ingresos + r.base - r.retiros - r.gastosEfectivo - egresos
                } else {
                    ingresos - egresos
                }
            )
        )
    }
    // Each sistema is already rounded; the sum is rounded again by r2, e.g. 1.006 becomes 1.01.
    return r.copy(porMetodo = porMetodo, totalSistema = r2(porMetodo.sumOf { it.sistema }))
}

/** Lee un monto escrito en un campo y lo pasa a la unidad base. */
fun leerMonto(texto: String): Double = Moneda.aBase(Moneda.leerNumero(texto))

/** Estado de la pantalla de turnos de caja contra la API del backend. */
class TurnosCajaViewModel : ViewModel() {
    /** Turno abierto en el backend; null = ningún turno abierto. */
    var turno by mutableStateOf<Turno?>(null)
        private set

    /** Turnos ya cerrados: viven en el mismo apartado de turnos, una pestaña por turno. */
    var cerrados by mutableStateOf<List<Turno>>(emptyList())
        private set

    var cargando by mutableStateOf(true)
        private set

    /** Pestaña en foco: el id de un turno o null = la pestaña nueva (formulario de
     *  apertura). Al cargar arranca en el turno abierto si no hay otra elegida. */
    var seleccionado by mutableStateOf<Int?>(null)
        private set

    /** Qué formulario de movimiento está abierto ("retiro" / "base") o null. */
    var formularioActivo by mutableStateOf<String?>(null)
        private set

    var declaradoEfectivo by mutableStateOf("")
    var comentario by mutableStateOf("")

    /** Detalle completo por turno cerrado ya consultado; se cachea para no pedirlo otra vez. */
    var detallesCerrados by mutableStateOf<Map<Int, Turno>>(emptyMap())
        private set

    /**
     * String resource of the running operation, or 0 when idle. abrir refuses to start while it is
     * non-zero.
     */
    var trabajando by mutableStateOf(0)
        private set

    /** Paso intermedio del cierre: preguntar antes de enviarlo si se imprime el reporte.
     *  La UI muestra el diálogo de confirmación cuando es `true`. */
    var preguntandoImprimir by mutableStateOf(false)
        private set

    /**
     * With no collector, tryEmit succeeds for up to 8 buffered notices. After that it returns
     * false and the notice is lost.
     */
    private val _avisos = MutableSharedFlow<AvisoTurno>(extraBufferCapacity = 8)

    /** Eventos de un solo uso (avisos al usuario). */
    val avisos: SharedFlow<AvisoTurno> = _avisos.asSharedFlow()

    init { cargar() }

    fun cargar() {
        viewModelScope.launch {
            try {
                val credenciales = TurnosCajaApi.estado()
                turno = credenciales.turno
                cerrados = credenciales.cerrados
                // Refleja el turno del backend en el gestor global en cada carga.
                val abierto = credenciales.turno
                if (abierto != null) {
                    GestorTurnoCaja.marcarTurnoAbierto()
                } else {
                    GestorTurnoCaja.marcarTurnoCerrado()
                }
                // Pestaña de entrada: el turno abierto. Una pestaña ya elegida se respeta.
                if (abierto != null && seleccionado == null) seleccionado = abierto.id
            } catch (e: TurnosCajaApi.ApiException) {
                avisar(e.message)
            } finally {
                // Runs even on failure, so the loading state always ends.
                cargando = false
            }
        }
    }

    /** Modal (diálogo centrado) del turno seleccionado. */
    var modalAbierto by mutableStateOf(false)
        private set

    /** Cierra el modal y el formulario de movimiento. No toca el turno: un cierre
     *  pendiente sigue en `declaradoEfectivo`/`comentario`. */
    fun cerrarModal() {
        modalAbierto = false
        formularioActivo = null
    }

    /** Elegir una pestaña: abre su modal y, si no es el turno abierto, carga su detalle
     *  una vez. */
    fun seleccionar(id: Int) {
        seleccionado = id
        modalAbierto = true
        val abierto = turno
        // The open turno never goes through this cache. A closed turno is requested only while its
        // id is not already cached.
        if ((abierto == null || id != abierto.id) && id !in detallesCerrados) {
            viewModelScope.launch {
                try {
                    val detalle = TurnosCajaApi.detalle(id)
                    detallesCerrados = detallesCerrados + (id to detalle)
                } catch (e: TurnosCajaApi.ApiException) {
                    avisar(e.message)
                }
            }
        }
    }

    /** Enfoca la pestaña nueva (formulario de apertura). */
    fun nuevoTurno() { seleccionado = null }

    fun alternarFormulario(tipo: String) {
        // Tapping the open form again closes it.
        formularioActivo = if (formularioActivo == tipo) null else tipo
    }

    /** Aplica el movimiento en la tarjeta antes de tocar la red; si el backend falla, se
     *  deshace. */
    fun registrarMovimiento(tipo: String, montoTexto: String, notaTexto: String) {
        // Needs an open turno with a summary; otherwise nothing is recorded.
        val actual = turno ?: return
        val resumen = actual.resumen ?: return
        val monto = leerMonto(montoTexto)
        val nota = notaTexto.trim()
        // Zero or negative amounts are ignored without a notice.
        if (monto <= 0) return
        // Un retiro necesita su motivo: nada de un "Retiro" genérico.
        if (tipo == "retiro" && nota.isEmpty()) {
            _avisos.tryEmit(AvisoTurno(R.string.turnos_retiro_faltan_datos))
            return
        }
        // The card and the success notice change before the backend answers. A failure reverses
        // the card and sends a second notice.
        turno = actual.copy(resumen = aplicar(resumen, tipo, monto, nota, 1))
        formularioActivo = null
        _avisos.tryEmit(
            AvisoTurno(
                if (tipo == "base") R.string.turnos_sumado else R.string.turnos_retiro_hecho,
                listOf(formatoMoneda(monto)),
            ),
        )
        viewModelScope.launch {
            try {
                // The backend's answer replaces the whole turno, pending entries from the
                // optimistic step included.
                turno = if (tipo == "base") {
                    TurnosCajaApi.sumarBase(monto, nota)
                } else {
                    TurnosCajaApi.retirar(monto, nota)
                }
            } catch (e: TurnosCajaApi.ApiException) {
                // Falla el backend: se deshace el movimiento optimista y se avisa.
                val a = turno
                val r = a?.resumen
                if (a != null && r != null) turno = a.copy(resumen = aplicar(r, tipo, monto, nota, -1))
                avisar(e.message)
            }
        }
    }

    private fun aplicar(
        r: ResumenTurno,
        tipo: String,
        monto: Double,
        nota: String,
        signo: Int,
    ): ResumenTurno {
        // signo 1 applies and -1 reverses. Base 100.0 plus a 25.5 "base" movement gives 125.5, and
        // signo -1 brings it back to 100.0. r2 rounds each result.
        val base = if (tipo == "base") r2(r.base + signo * monto) else r.base
        val retiros = if (tipo == "retiro") r2(r.retiros + signo * monto) else r.retiros
        val movimientos = if (signo > 0) {
            r.movimientos + MovimientoTurno(tipo, monto, nota, pendiente = true)
        } else {
            // Undo drops every pending entry with this type and amount, so two identical pending
            // movements both disappear on one failure.
            r.movimientos.filterNot { it.pendiente && it.tipo == tipo && it.monto == monto }
        }
        return recalcular(
            r.copy(base = base, retiros = retiros, movimientos = movimientos),
        )
    }

    val totalUsuario: Double
        get() {
            val t = turno ?: return 0.0
            val r = t.resumen ?: return 0.0
            // Declared cash plus the system totals of every non-cash method. Declared 50000 plus
            // card 30000 gives 80000.
            return r2(leerMonto(declaradoEfectivo) + r.porMetodo.filterNot { m -> m.esEfectivo }.sumOf { m -> m.sistema })
        }

    val diferencia: Double
        get() {
            val usuario = totalUsuario
            val sistema = turno?.resumen?.totalSistema ?: 0.0
            // Negative means the user counted less than the system. A user total of 80000 against
            // a system total of 82000 gives -2000.
            return r2(usuario - sistema)
        }

    /** Antes de mandar el cierre: abre el diálogo que pregunta si se imprime el reporte.
     *  Exige el declarado de efectivo cuando el turno tiene efectivo. */
    fun pedirCierre() {
        val efectivo = turno?.resumen?.efectivo
        // The declared amount is required only when the summary has a cash method.
        if (efectivo != null && declaradoEfectivo.isBlank()) {
            _avisos.tryEmit(AvisoTurno(R.string.turnos_falta_declarado))
            return
        }
        preguntandoImprimir = true
    }

    fun cancelarPregunta() { preguntandoImprimir = false }

    /** Envía el cierre del turno con el efectivo declarado y el comentario. Al terminar
     *  cierra el modal y recarga. [imprimir] le dice al backend si debe imprimir el
     *  reporte. */
    fun enviarCierre(imprimir: Boolean) {
        preguntandoImprimir = false
        val actual = turno ?: return
        val efectivo = actual.resumen?.efectivo
        // The declared amount is keyed by the cash method's slug. With no cash method, the close
        // sends an empty map.
        val declarado = if (efectivo != null) {
            mapOf(efectivo.slug to leerMonto(declaradoEfectivo))
        } else {
            emptyMap()
        }
        trabajando = R.string.turnos_cerrando
        viewModelScope.launch {
            try {
                TurnosCajaApi.cerrar(declarado, comentario.trim(), imprimir)
                declaradoEfectivo = ""
                comentario = ""
                // Clearing the selection lets the reload below focus the next open turno, if one
                // exists.
                seleccionado = null
                modalAbierto = false
                turno = null
                // El turno se cerró en el backend; reflejarlo en el gestor global.
                GestorTurnoCaja.marcarTurnoCerrado()
                _avisos.tryEmit(AvisoTurno(R.string.turnos_turno_cerrado_aviso, listOf(actual.id)))
                // Reloads the closed-turno tabs and syncs the global manager with the backend.
                cargar()
            } catch (e: TurnosCajaApi.ApiException) {
                avisar(e.message)
            } finally {
                trabajando = 0
            }
        }
    }

    /** Imprimiendo ahora mismo el reporte de un turno: ignora las pulsaciones repetidas. */
    var imprimiendo by mutableStateOf(false)
        private set

    /** Reimprime el reporte de un turno; el resultado sale en un aviso. */
    fun imprimirReporte(turnoId: Int) {
        // Repeated taps while a print is in progress are dropped.
        if (imprimiendo) return
        imprimiendo = true
        viewModelScope.launch {
            try {
                val (impreso, motivo) = TurnosCajaApi.imprimir(turnoId)
                if (impreso) {
                    _avisos.tryEmit(AvisoTurno(R.string.turnos_reporte_enviado))
                } else {
                    // "—" is used when the backend gives no reason.
                    _avisos.tryEmit(AvisoTurno(R.string.turnos_reporte_sin_impresora, listOf(motivo ?: "—")))
                }
            } catch (e: TurnosCajaApi.ApiException) {
                avisar(e.message)
            } finally {
                imprimiendo = false
            }
        }
    }

    /** Abre un turno nuevo con el saldo inicial indicado. */
    fun abrir(saldoTexto: String, notaTexto: String) {
        if (trabajando != 0) return
        trabajando = R.string.turnos_abriendo
        viewModelScope.launch {
            try {
                val creado = TurnosCajaApi.abrir(leerMonto(saldoTexto), notaTexto.trim())
                turno = creado
                // El turno se abrió en el backend; reflejarlo en el gestor global.
                GestorTurnoCaja.marcarTurnoAbierto()
                seleccionado = creado.id
                modalAbierto = true
                declaradoEfectivo = ""
                comentario = ""
                _avisos.tryEmit(AvisoTurno(R.string.turnos_turno_abierto_aviso, listOf(creado.id)))
            } catch (e: TurnosCajaApi.ApiException) {
                avisar(e.message)
            } finally {
                trabajando = 0
            }
        }
    }

    private fun avisar(mensaje: String?) {
        // Fallback text for exceptions that carry no message.
        _avisos.tryEmit(AvisoTurno(mensaje = mensaje ?: "No se pudo completar la operación."))
    }
}
