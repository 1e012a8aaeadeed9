package com.norrorix.app.feature.reporte_cuentas_por_cobrar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.CuentaPorCobrar
import com.norrorix.app.core.network.CuentasPorCobrarApi
import com.norrorix.app.core.network.DetalleCuentaPorCobrar
import com.norrorix.app.core.network.ListadoCuentasPorCobrar
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.TurnosCajaApi
import com.norrorix.app.feature.turnos_caja.leerMonto
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Normaliza el nombre para comparar el "mismo cliente" (mayús. + espacios simples). */
private fun claveCliente(nombre: String): String =
    nombre.trim().uppercase().replace(Regex("\\s+"), " ")

/**
 * Agrupa las cuentas por cliente. Si el cliente tiene una sola
 * cuenta, queda sola; si tiene varias, se colapsan en un grupo que
 * conserva cada deuda por separado.
 */
fun agruparPorCliente(cuentas: List<CuentaPorCobrar>): List<FilaCuentas> {
    // Keys are normalized, so " ana  lopez" and "Ana Lopez" share the key "ANA LOPEZ".
    val porClave = cuentas.groupBy { claveCliente(it.cliente) }
    val yaAgregado = mutableSetOf<String>()
    val salida = mutableListOf<FilaCuentas>()
    // Walking the input list keeps rows in the order each client first appears.
    for (c in cuentas) {
        val clave = claveCliente(c.cliente)
        // add returns false for a key already seen, so a client's later accounts are skipped.
        if (!yaAgregado.add(clave)) continue
        // The key always exists because porClave was built from this same list.
        val grupo = porClave.getValue(clave)
        if (grupo.size == 1) {
            salida += FilaCuentas.Cuenta(grupo[0])
        } else {
            // Dates are compared as text; a null creadoEn sorts last because "" is the smallest
            // string.
            salida += FilaCuentas.Grupo(
                clave = clave,
                cliente = c.cliente,                       // nombre en su primera aparición
                cuentas = grupo.sortedByDescending { it.creadoEn ?: "" },
                creadoEn = grupo.mapNotNull { it.creadoEn }.maxOrNull(),
                total = grupo.sumOf { it.total },
                pagado = grupo.sumOf { it.pagado },
                saldo = grupo.sumOf { it.saldo },
                saldadaEn = grupo.mapNotNull { it.saldadaEn }.maxOrNull(),
            )
        }
    }
    return salida
}

/**
 * Estado y acciones del reporte de cuentas por cobrar: consulta con filtros, agrupación por
 * cliente, detalle de una cuenta y registro de abonos.
 *
 * Un abono sin respuesta del servidor es incierto: no se asume aplicado, y el reintento reutiliza
 * la misma clave de idempotencia, monto y método.
 */
class ReporteCuentasPorCobrarViewModel : ViewModel() {

    var desde by mutableStateOf<LocalDate?>(null)
        private set
    var hasta by mutableStateOf<LocalDate?>(null)
        private set

    /** Filtro por cliente; se envía recortado en la consulta. */
    var cliente by mutableStateOf("")

    var listado by mutableStateOf<ListadoCuentasPorCobrar?>(null)
        private set
    /**
     * Starts true because init launches the first query right away.
     */
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Clave del grupo (cliente) actualmente expandido. Sólo UNO a la vez;
     *  `null` = ningún grupo expandido. */
    var grupoAbierto by mutableStateOf<String?>(null)
        private set

    /** Si es `true`, consulta las cuentas saldadas en vez de las pendientes. Al alternar se consulta
     *  de nuevo, se limpia la expansión y se cierra el detalle abierto. */
    var verSaldadas by mutableStateOf(false)
        private set

    /** ID de la cuenta por cobrar actualmente seleccionada. */
    var seleccionada by mutableStateOf<Int?>(null)
        private set

    var detalle by mutableStateOf<DetalleCuentaPorCobrar?>(null)
        internal set
    var detalleError by mutableStateOf<String?>(null)
        internal set

    /** El formulario de abono del detalle expandido está desplegado. */
    var formularioAbierto by mutableStateOf(false)
        private set

    var metodos by mutableStateOf<List<MetodoPago>>(MetodosPagoApi.METODOS_POR_DEFECTO)
        private set

    /** Turno de caja abierto en la sesión; `null` mientras se consulta. */
    var turnoAbierto by mutableStateOf<Boolean?>(null)
        internal set

    var registrando by mutableStateOf(false)
        internal set

    /**
     * Abono de resultado incierto para la cuenta seleccionada (el servidor no respondió). El
     * formulario sigue abierto: el reintento necesita el mismo monto/método/clave.
     */
    var abonoIncierto by mutableStateOf(false)
        internal set

    /**
     * With no replay, a notice emitted while nobody collects is lost, and tryEmit drops it once
     * the 8 extra slots are full.
     */
    internal val _avisos = MutableSharedFlow<AvisoCuentas>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoCuentas> = _avisos.asSharedFlow()

    /** Clave de idempotencia del abono en curso; se reutiliza en el reintento incierto y se descarta
     *  al cerrar el formulario (un nuevo "Abonar" acuña otra clave). */
    private var claveAbono: String? = null
    /** Último intento de abono (monto + método), necesario para repetirlo al reintentar. */
    private var ultimoIntento: Pair<Double, String>? = null

    /** Contador de consultas; un listado tardío de una consulta vieja no pisa a la vigente. */
    private var ultimaConsulta = 0

    init {
        cargar()
        // Los fallos se ignoran: se conservan los métodos por defecto y el turno queda sin conocer.
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodos = it }
        }
        viewModelScope.launch {
            runCatching { TurnosCajaApi.hayTurnoAbierto() }.onSuccess { turnoAbierto = it }
        }
    }

    /** Las cuentas del listado agrupadas por cliente. */
    val filas: List<FilaCuentas>
        get() = agruparPorCliente(listado?.cuentas.orEmpty())

    // --- Consulta --------------------------------------------------------------------------------

    fun alternarSaldadas() {
        // Switching views mid-payment would reload the list, and cerrarDetalle would refuse to
        // close, leaving the selection inconsistent.
        if (registrando) return
        verSaldadas = !verSaldadas
        grupoAbierto = null
        cerrarDetalle()
        cargar()
    }

    /** Cambia la fecha inicial; si queda después de [hasta], la iguala. */
    fun cambiarDesde(fecha: LocalDate?) {
        desde = fecha
        val h = hasta
        // Example: if hasta is the 5th and desde becomes the 10th, hasta also becomes the 10th.
        if (fecha != null && h != null && h.isBefore(fecha)) hasta = fecha
    }

    /** Cambia la fecha final; si queda antes de [desde], la iguala. */
    fun cambiarHasta(fecha: LocalDate?) {
        hasta = fecha
        val d = desde
        if (fecha != null && d != null && d.isAfter(fecha)) desde = fecha
    }

    /**
     * Consulta las cuentas por cobrar con los filtros vigentes (fechas, cliente y si se ven las
     * saldadas). La consulta más reciente gana.
     */
    fun cargar() {
        // Each call takes its own number before launching, so only the newest query may write the
        // list, error or loading flag.
        val miConsulta = ++ultimaConsulta
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                val res = CuentasPorCobrarApi.listar(
                    desde?.toString(),
                    hasta?.toString(),
                    cliente.trim(),
                    verSaldadas
                )
                if (miConsulta == ultimaConsulta) listado = res
            } catch (e: CuentasPorCobrarApi.ApiException) {
                if (miConsulta == ultimaConsulta) {
                    listado = null
                    mensajeError = e.message
                }
            } finally {
                // A stale query must not clear the loading flag while the current one is still
                // running.
                if (miConsulta == ultimaConsulta) cargando = false
            }
        }
    }

    /** Expande el grupo (cliente) con clave [clave]; si ya estaba abierto, lo cierra. */
    fun alternarGrupo(clave: String) {
        grupoAbierto = if (grupoAbierto == clave) null else clave
    }

    /** Selecciona la cuenta [id] y lee su detalle. */
    fun seleccionar(id: Int) {
        seleccionada = id
        detalle = null
        cerrarFormulario()
        abonoIncierto = false
        releerDetalle(id)
    }

    /** Lee el detalle de [id]; un detalle tardío de OTRA cuenta no pisa al vigente. */
    fun releerDetalle(id: Int) {
        detalleError = null
        viewModelScope.launch {
            try {
                val d = CuentasPorCobrarApi.detalle(id)
                // Checked after the call, so a detail that arrives after the account was closed or
                // changed is dropped.
                if (seleccionada == id) detalle = d
            } catch (e: CuentasPorCobrarApi.ApiException) {
                if (seleccionada == id) detalleError = e.message
            }
        }
    }

    fun cerrarDetalle() {
        // The selection stays while a payment is in flight, so its result and the retry still
        // point at this account.
        if (registrando) return
        seleccionada = null
        detalle = null
        detalleError = null
        cerrarFormulario()
    }

    // --- Abono ----------------------------------------------------------------------------------

    /** Despliega/oculta el formulario de abono; al desplegarlo acuña una clave de idempotencia nueva. */
    fun alternarFormulario() {
        if (formularioAbierto) cerrarFormulario()
        else {
            formularioAbierto = true
            // Each opening of the form gets a new key, so separate payments are never merged by
            // the server.
            claveAbono = UUID.randomUUID().toString()
        }
    }

    internal fun cerrarFormulario() {
        formularioAbierto = false
        claveAbono = null
        ultimoIntento = null
    }

    fun entendidoAbonoIncierto() {
        abonoIncierto = false
    }

    /** Reintento del abono de resultado incierto: manda la MISMA clave e intento. */
    fun reintentarAbono() {
        abonoIncierto = false
        // After the form was closed there is no attempt to repeat, so nothing is sent.
        val (monto, metodo) = ultimoIntento ?: return
        enviarAbono(monto, metodo)
    }

    /** Valida el monto (mayor que cero y sin superar el saldo) y registra el abono. */
    fun abonar(montoTexto: String, metodo: String) {
        val det = detalle ?: return
        if (registrando) return

        val monto = leerMonto(montoTexto)
        if (monto <= 0.0) {
            _avisos.tryEmit(AvisoCuentas(R.string.cxc_abono_monto_requerido))
            return
        }
        // El monto no puede superar el saldo, con una tolerancia de 0.5.
        if (monto - det.saldo > 0.5) {
            _avisos.tryEmit(AvisoCuentas(R.string.cxc_abono_supera_saldo))
            return
        }

        enviarAbono(monto, metodo)
    }

    private fun enviarAbono(monto: Double, metodo: String) {
        val id = seleccionada ?: return
        if (registrando) return
        // The key is normally minted when the form opens; one is created here only if none is
        // held, and it is kept until the form closes so a retry carries the same key.
        val key = claveAbono ?: UUID.randomUUID().toString().also { claveAbono = it }
        // Stored so that reintentarAbono can resend exactly the same amount and method under the
        // same key.
        ultimoIntento = monto to metodo
        registrando = true

        viewModelScope.launch {
            try {
                val nuevoDetalle = CuentasPorCobrarApi.abonar(id, monto, metodo, key)
                // Closing the form discards the key, so the next payment from this form gets a
                // fresh one.
                cerrarFormulario()
                // If another account was selected meanwhile, the returned detail is not shown over
                // it.
                if (seleccionada == id) detalle = nuevoDetalle
                turnoAbierto = true
                _avisos.tryEmit(AvisoCuentas(R.string.cxc_abono_registrado, listOf(id)))
                cargar() // el saldo y/o el estado cambiaron
            } catch (e: CuentasPorCobrarApi.ApiException) {
                when {
                    // No response means the server may or may not have applied the payment. The
                    // form, key and last attempt are kept, and the detail and list are re-read so
                    // the real balance shows before any retry.
                    e.sinRespuesta -> {
                        // El error a medio camino no asume: el abono puede haberse aplicado o no.
                        abonoIncierto = true
                        releerDetalle(id)
                        cargar()
                    }
                    e.codigo == "sin_turno" -> {
                        turnoAbierto = false
                        _avisos.tryEmit(AvisoCuentas(mensaje = e.message))
                    }
                    else -> _avisos.tryEmit(AvisoCuentas(mensaje = e.message))
                }
            } finally {
                // Runs on success and failure alike, so the form can always be used again.
                registrando = false
            }
        }
    }

}
