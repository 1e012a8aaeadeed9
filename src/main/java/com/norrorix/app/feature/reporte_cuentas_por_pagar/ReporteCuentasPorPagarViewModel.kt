package com.norrorix.app.feature.reporte_cuentas_por_pagar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.CuentaPorPagar
import com.norrorix.app.core.network.CuentasPorPagarApi
import com.norrorix.app.core.network.DetalleCuentaPorPagar
import com.norrorix.app.core.network.ListadoCuentasPorPagar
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

/** Clave NORMALIZADA de proveedor (mayúsculas + espacios colapsados). */
private fun claveProveedor(c: CuentaPorPagar): String =
    c.proveedorNombre?.trim()?.uppercase()?.replace(Regex("\\s+"), " ").orEmpty()

/**
 * Agrupa por NOMBRE de proveedor (normalizado: mayúsculas + espacios colapsados): las cuentas
 * con el mismo proveedor se muestran como UNA fila expandible, con su total/pagado/saldo
 * acumulados.
 */
fun agruparPorProveedor(cuentas: List<CuentaPorPagar>): List<FilaCxp> {
    // Accounts with no provider name get the empty key, so they all fall into one shared group.
    val porClave = cuentas.groupBy { claveProveedor(it) }
    val vistos = LinkedHashSet<String>()
    return cuentas.mapNotNull { c ->
        val clave = claveProveedor(c)
        // Only the first account of each key emits a row, so groups keep the input order of their
        // first member.
        if (!vistos.add(clave)) return@mapNotNull null
        val grupo = porClave.getValue(clave)
        if (grupo.size <= 1) FilaCxp.Cuenta(grupo[0])
        else FilaCxp.Grupo(
            clave = clave,
            proveedor = c.proveedorNombre,
            cuentas = grupo.sortedByDescending { it.creadoEn ?: "" },
            creadoEn = grupo.mapNotNull { it.creadoEn }.maxOrNull(),
            total = grupo.sumOf { it.total },
            pagado = grupo.sumOf { it.pagado },
            saldo = grupo.sumOf { it.saldo },
            saldadaEn = grupo.mapNotNull { it.saldadaEn }.maxOrNull(),
        )
    }
}

class ReporteCuentasPorPagarViewModel : ViewModel() {

    /** Desde/hasta del filtro. `null` = sin acotar por ese lado. */
    var desde by mutableStateOf<LocalDate?>(null)
        private set
    var hasta by mutableStateOf<LocalDate?>(null)
        private set

    var proveedor by mutableStateOf("")

    var listado by mutableStateOf<ListadoCuentasPorPagar?>(null)
        private set

    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    /** Clave del proveedor cuyo grupo está expandido. */
    var grupoAbierto by mutableStateOf<String?>(null)
        private set

    /** `true` ⇒ mostrar compras ya saldadas en vez de las pendientes. */
    var verSaldadas by mutableStateOf(false)
        private set

    var seleccionada by mutableStateOf<Int?>(null)
        private set

    var detalle by mutableStateOf<DetalleCuentaPorPagar?>(null)
        private set
    var detalleError by mutableStateOf<String?>(null)
        private set

    var formularioAbierto by mutableStateOf(false)
        private set

    /** Métodos de pago disponibles para abonar (catálogo del backend). Warm-start
     *  con el respaldo por defecto. */
    var metodos by mutableStateOf<List<MetodoPago>>(MetodosPagoApi.METODOS_POR_DEFECTO)
        private set

    /** `null` = cargando, `true` = hay turno, `false` = no hay turno abierto. */
    var turnoAbierto by mutableStateOf<Boolean?>(null)
        private set

    /** `true` mientras se envía un abono: bloquea cambiar de vista y cerrar el detalle. */
    var registrando by mutableStateOf(false)
        private set
    /** `true` = el último abono quedó sin respuesta: no se sabe si llegó.
     *  No se reintenta solo; se puede reintentar con la misma clave o darlo
     *  por entendido. */
    var abonoIncierto by mutableStateOf(false)
        private set

    /** Monto y método del último envío; reintentarAbono los reenvía con la
     *  misma clave. */
    private var ultimoIntento: Pair<Double, String>? = null

    /**
     * tryEmit does not suspend; up to 8 notices wait for a slow collector. With no collector they
     * are lost.
     */
    private val _avisos = MutableSharedFlow<AvisoCxp>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoCxp> = _avisos.asSharedFlow()

    /** Clave de idempotencia del abono en curso: se genera al abrir el
     *  formulario y los reintentos la reusan. */
    private var claveAbono: String? = null

    /** Contador anti-condición-de-carrera: cada carga toma un número y, al
     *  responder, solo aplica su resultado si sigue siendo la última consulta. */
    private var ultimaConsulta = 0

    init {
        cargar()
        // Catálogo de métodos; si falla queda el respaldo por defecto.
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodos = it }
        }
        // Estado del turno de caja.
        viewModelScope.launch {
            runCatching { TurnosCajaApi.hayTurnoAbierto() }.onSuccess { turnoAbierto = it }
        }
    }

    /** Cambia Pendientes ⇄ Saldadas (re-consulta al backend). Bloqueado durante un
     *  abono. */
    fun alternarSaldadas() {
        // Switching views would close the detail and lose the abono result.
        if (registrando) return
        verSaldadas = !verSaldadas
        grupoAbierto = null
        cerrarDetalle()
        cargar()
    }

    /** Cuentas agrupadas por proveedor. */
    fun getFilas(): List<FilaCxp> = agruparPorProveedor(listado?.cuentas.orEmpty())

    fun cambiarDesde(fecha: LocalDate?)    { desde = fecha }
    fun cambiarHasta(fecha: LocalDate?)    { hasta = fecha }

    /** Valida el rango y consulta al backend; solo aplica la respuesta de la
     *  última consulta. */
    fun cargar() {
        val d = desde
        val h = hasta
        if (d != null && h != null && d.isAfter(h)) {
            // Rango inválido: no se consulta.
            _avisos.tryEmit(AvisoCxp(R.string.cxp_rango_invalido))
            return
        }
        // Each load takes a new number; older responses that arrive late see a different number
        // and are discarded.
        val consulta = ++ultimaConsulta
        cargando = true
        mensajeError = null
        viewModelScope.launch {
            try {
                // Dates go as ISO yyyy-MM-dd; null leaves that side unbounded.
                val r = CuentasPorPagarApi.listar(
                    d?.toString(), h?.toString(), proveedor.trim(), verSaldadas,
                )
                if (consulta == ultimaConsulta) listado = r
            } catch (e: CuentasPorPagarApi.ApiException) {
                if (consulta == ultimaConsulta) {
                    listado = null
                    mensajeError = e.message
                }
            } finally {
                // Only the latest load clears the spinner, so a stale one finishing first does not
                // hide a load still in progress.
                if (consulta == ultimaConsulta) cargando = false
            }
        }
    }

    fun alternarGrupo(clave: String) {
        grupoAbierto = if (grupoAbierto == clave) null else clave
    }

    fun seleccionar(id: Int) {
        seleccionada = id
        detalle = null
        cerrarFormulario()
        abonoIncierto = false
        releerDetalle(id)
    }

    /** Re-lee el detalle (carga inicial / tras un abono). */
    fun releerDetalle(id: Int) {
        // The previous detail stays shown until the new one arrives.
        detalleError = null
        viewModelScope.launch {
            try {
                val d = CuentasPorPagarApi.detalle(id)
                // Discards the detail if another account was selected while it loaded.
                if (seleccionada == id) detalle = d
            } catch (e: CuentasPorPagarApi.ApiException) {
                if (seleccionada == id) detalleError = e.message
            }
        }
    }

    /** Bloqueado mientras se registra un abono (no perder el resultado). */
    fun cerrarDetalle() {
        if (registrando) return
        seleccionada = null
        detalle = null
        detalleError = null
        cerrarFormulario()
    }

    fun alternarFormulario() {
        // Opening the form starts a new abono with its own idempotency key.
        if (formularioAbierto) cerrarFormulario() else { formularioAbierto = true; claveAbono = UUID.randomUUID().toString() }
    }

    /**
     * With ultimoIntento cleared, reintentarAbono does nothing after closing.
     */
    private fun cerrarFormulario() { formularioAbierto = false; claveAbono = null; ultimoIntento = null }

    /** Cierra el aviso de abono sin respuesta. */
    fun entendidoAbonoIncierto() { abonoIncierto = false }

    /** Re-envía el último abono con la misma clave de idempotencia. */
    fun reintentarAbono() {
        // The notice is cleared even when there is nothing to resend.
        abonoIncierto = false
        val intento = ultimoIntento ?: return
        enviarAbono(intento.first, intento.second)
    }

    /** Registra un abono a la cuenta seleccionada tras validar el monto (mayor
     *  a cero y sin superar el saldo por más de 50 centavos). */
    fun abonar(montoTexto: String, metodo: String) {
        val d = detalle ?: return
        // Without a saldo there is nothing to validate against, so nothing is sent.
        val saldo = d.cuenta?.saldo ?: return
        // Prevents a second send while one is in flight.
        if (registrando) return
        val monto = leerMonto(montoTexto)
        if (monto <= 0) {
            _avisos.tryEmit(AvisoCxp(R.string.cxc_abono_monto_requerido))
            return
        }
        // Tolerancia de 50 centavos sobre el saldo.
        if (monto - saldo > 0.5) {
            _avisos.tryEmit(AvisoCxp(R.string.cxc_abono_supera_saldo))
            return
        }
        enviarAbono(monto, metodo)
    }

    private fun enviarAbono(monto: Double, metodo: String) {
        val id = seleccionada ?: return
        if (registrando) return
        // Reuses the key generated when the form opened, so a retry of the same abono sends the
        // same key; a new one is created only if none exists.
        val clave = claveAbono ?: UUID.randomUUID().toString().also { claveAbono = it }
        ultimoIntento = monto to metodo
        registrando = true
        viewModelScope.launch {
            try {
                val d = CuentasPorPagarApi.abonar(id, monto, metodo, clave)
                // Also clears claveAbono and ultimoIntento, so the next abono gets a new key and
                // cannot be retried as this one.
                cerrarFormulario()
                if (seleccionada == id) detalle = d
                // Updates the shift state without another query.
                turnoAbierto = true // el abono se registró, así que hay turno abierto
                _avisos.tryEmit(AvisoCxp(R.string.cxp_abono_registrado, listOf(id)))
                // Reloads the list so the balances reflect the abono.
                cargar()
            } catch (e: CuentasPorPagarApi.ApiException) {
                // Sin respuesta: no se sabe si el abono se registró; se relee
                // el estado real y se avisa sin cerrar el formulario.
                if (e.sinRespuesta) {
                    abonoIncierto = true
                    releerDetalle(id)
                    cargar()
                } else {
                    // The backend reported no open shift; the UI shows it without reloading the
                    // shift state.
                    if (e.codigo == "sin_turno") turnoAbierto = false
                    _avisos.tryEmit(AvisoCxp(mensaje = e.message))
                }
            } finally {
                registrando = false
            }
        }
    }
}
