/*
 * Runs a purchase-return screen. The user picks a supplier and articles into rows with a quantity
 * and a cost, writes a reason, and then splits the total across settlement lines that go to
 * DevolucionCompraApi.registrar. The supplier, row and reason edits call guardarBorrador, which
 * writes a JSON draft to SharedPreferences for the session's tenant. retomarBorrador restores that
 * draft once the tenant is known at startup. A UUID key is created on the first submission and
 * kept in the draft until limpiar clears it after success, so a retry after a failure resends the
 * same key. Results, errors and focus requests go out through the avisos and enfocarMotivo flows.
 */
package com.norrorix.app.feature.devolucion_compra

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.network.ArticuloComprable
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.CompraApi
import com.norrorix.app.core.network.DevolucionCompraApi
import com.norrorix.app.core.network.ItemADevolver
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.PagoARegistrar
import com.norrorix.app.core.network.ProveedorCompra
import com.norrorix.app.core.network.TurnosCajaApi
import com.norrorix.app.feature.compra.AvisoCompra
import com.norrorix.app.feature.compra.AvisoTexto
import com.norrorix.app.feature.compra.Cantidades
import com.norrorix.app.feature.compra.PagoFila
import com.norrorix.app.feature.compra.moneda
import com.norrorix.app.feature.compra.numero
import com.norrorix.app.feature.compra.sinCeros
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * These hold the same strings that confirmarLiquidacion matches as literals. Lines with these
 * method keys are totalled separately and are not sent as cash payments.
 */
internal const val CAMBIO_ARTICULO = "cambio_articulo"
internal const val CUENTA_PROVEEDOR = "cuenta_proveedor"
/**
 * Rounds to two decimals through a Long, for example 10.006 → 1000.6 → 1001 → 10.01. The result is
 * still a Double.
 */
internal fun centavos(d: Double): Double = (d * 100).roundToLong() / 100.0

/**
 * Estado de la pantalla de devolución de compra y motor de su idempotencia. La planilla sobrevive
 * a la salida de pantalla (borrador en SharedPreferences) y se resetea tras un registro exitoso.
 */
class DevolucionCompraViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Names the preferences file and the single key under which the whole draft JSON is stored.
     */
    private companion object {
        const val ARCHIVO = "devolucion_compra_borrador"
        const val CLAVE_BORRADOR = "borrador"
    }

    /**
     * Recomputed on every read as the sum of cantidad × costoNum over all rows.
     */
    val total get() = filas.sumOf { it.subtotal }

    /**
     * Returns nothing for queries under two characters after trimming. It also returns nothing
     * while the raw text equals the chosen supplier's name, which hides the list after
     * elegirProveedor fills the box. Name or nit are matched case-insensitively, and at most 20
     * results are returned.
     */
    val proveedoresEncontrados get() = run {
        val q = busquedaProveedor.trim().lowercase()
        if (q.length < 2 || busquedaProveedor == proveedor?.nombre) emptyList()
        else proveedores.filter { it.nombre.lowercase().contains(q) || it.nit.lowercase().contains(q) }.take(20)
    }

    /** Solo artículos sin preparación; los productos con lugar quedan fuera. */
    val articulosEncontrados get() = run {
        // Uses the same two-character minimum as the supplier search, but matches only the name
        // and returns up to 30 results.
        val q = busquedaArticulo.trim().lowercase()
        if (q.length < 2) emptyList()
        else articulos.filter { !it.preparado && (!it.esProducto || it.lugar.isEmpty()) && it.nombre.lowercase().contains(q) }.take(30)
    }

    /**
     * These lists are filled once by init. If a load fails, the list stays at its initial value.
     */
    var proveedores by mutableStateOf(listOf<ProveedorCompra>()); private set
    var articulos by mutableStateOf(listOf<ArticuloComprable>()); private set
    var metodos by mutableStateOf(MetodosPagoApi.METODOS_POR_DEFECTO); private set
    /**
     * Stays null until the shift check answers. registrar later sets it to true on success and to
     * false on a sin_turno error.
     */
    var turnoAbierto: Boolean? by mutableStateOf(null); internal set

    // Estado del borrador / planilla (se reinicia al registrar la devolución).
    var busquedaProveedor by mutableStateOf("")
    var busquedaArticulo by mutableStateOf("")
    var proveedor by mutableStateOf<ProveedorCompra?>(null); private set
    /** Saldo a favor del proveedor; iniciarRegistro lo propone en la liquidación hasta el total. */
    private var proveedorSaldo: Double = 0.0
    var filas by mutableStateOf(listOf<FilaDevolucion>()); private set
    var motivo by mutableStateOf(""); private set
    var liquidacionAbierta by mutableStateOf(false); private set
    var liquidacion by mutableStateOf(listOf<PagoFila>()); private set
    /**
     * Blocks a second submission. It is set before the request is launched and cleared in finally.
     */
    var registrando by mutableStateOf(false); internal set

    /**
     * tryEmit lets non-suspending code post notices. The buffer holds up to 8 pending notices for
     * a slow collector, and with no collector they are lost because there is no replay.
     */
    internal val _avisos = MutableSharedFlow<AvisoCompra>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoCompra> = _avisos.asSharedFlow()
    /**
     * Requests focus on the reason field when iniciarRegistro rejects a reason that is too short.
     */
    private val _enfocarMotivo = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val enfocarMotivo: SharedFlow<Unit> = _enfocarMotivo.asSharedFlow()

    private val prefs = app.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)
    /**
     * Counter for row ids. It is pre-incremented, so the first row gets 1. On restore it becomes
     * at least the highest saved rowId so that new rows do not collide.
     */
    private var rowSeq = 0
    /**
     * Ids for settlement lines. This counter is not persisted.
     */
    private var filaSeq = 0
    /**
     * Idempotency key for the return. It stays null until the first registrar call and is cleared
     * only by limpiar.
     */
    private var clave: String? = null
    /**
     * Stays null until the session is known. While it is null, guardarBorrador stores nothing.
     */
    private var tenantId: Int? = null

    /**
     * Starts five independent loads. Only supplier and article failures are reported. The methods
     * list and the shift check fall back silently to METODOS_POR_DEFECTO and null. The draft is
     * restored only for an open session.
     */
    init {
        viewModelScope.launch {
            runCatching { CompraApi.proveedores() }.onSuccess { proveedores = it }.onFailure { avisar(it.message) }
        }
        viewModelScope.launch {
            runCatching { CompraApi.articulos() }.onSuccess { articulos = it }.onFailure { avisar(it.message) }
        }
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodos = it }
        }
        viewModelScope.launch {
            runCatching { TurnosCajaApi.hayTurnoAbierto() }.onSuccess { turnoAbierto = it }
        }
        viewModelScope.launch {
            val estado = runCatching { AuthApi.estadoSesion() }.getOrNull()
            if (estado is AuthApi.EstadoSesion.Abierta) {
                tenantId = estado.datos.tenantId
                retomarBorrador()
            }
        }
    }

    // ---------- Planilla ----------

    fun elegirProveedor(p: ProveedorCompra) {
        // The balance is zeroed before the asynchronous fetch, so a previous supplier's balance is
        // never proposed for this one.
        proveedor = p; proveedorSaldo = 0.0; busquedaProveedor = p.nombre; guardarBorrador()
        cargarSaldo(p.id)
    }

    fun quitarProveedor() { proveedor = null; proveedorSaldo = 0.0; busquedaProveedor = ""; guardarBorrador() }

    /**
     * A failed fetch counts as a balance of 0. The result is applied only if the same supplier is
     * still chosen, so a late answer for a replaced supplier is dropped.
     */
    internal fun cargarSaldo(proveedorId: Int) {
        viewModelScope.launch {
            val saldo = runCatching { DevolucionCompraApi.saldoProveedor(proveedorId) }.getOrDefault(0.0)
            if (proveedor?.id == proveedorId) proveedorSaldo = saldo
        }
    }

    fun agregar(a: ArticuloComprable) {
        // Adding an article that already has a row bumps that row by 1 instead of adding a
        // duplicate. For example, adding the same article twice gives one row with quantity 2.
        val existente = filas.firstOrNull { f -> f.articuloId == a.id }
        filas = if (existente != null) {
            filas.map { f -> if (f.rowId == existente.rowId) f.copy(cantidad = Cantidades.redondear(f.cantidad + 1)) else f }
        } else {
            // A new row starts at quantity 1, with the article's cost formatted as text by
            // sinCeros.
            filas + FilaDevolucion(++rowSeq, a.id, a.nombre, 1.0, sinCeros(a.costo), a.unidad, a.cantidadPorUnidad)
        }
        busquedaArticulo = ""; guardarBorrador()
    }

    fun cambiarFila(rowId: Int, cambio: (FilaDevolucion) -> FilaDevolucion) {
        // Only the row with a matching rowId is transformed. No validation happens here.
        filas = filas.map { if (it.rowId == rowId) cambio(it) else it }; guardarBorrador()
    }

    fun quitarFila(rowId: Int) { filas = filas.filter { it.rowId != rowId }; guardarBorrador() }
    fun cambiarMotivo(texto: String) { motivo = texto; guardarBorrador() }

    /** Limpia toda la planilla; no hace nada mientras se registra o si ya está vacía. */
    fun vaciarPlanilla() {
        if (registrando || (filas.isEmpty() && proveedor == null && motivo.isBlank())) return
        // limpiar also drops the idempotency key, so the next submission gets a fresh one.
        limpiar()
        _avisos.tryEmit(AvisoCompra(R.string.dc_vaciada))
    }

    internal fun limpiar() {
        filas = emptyList(); proveedor = null; proveedorSaldo = 0.0; motivo = ""
        busquedaProveedor = ""; busquedaArticulo = ""
        // With everything empty and clave null, this guardarBorrador call removes the stored draft
        // instead of saving it.
        clave = null; guardarBorrador()
    }

    // ---------- Liquidación ----------

    val faltante get() = centavos(total - liquidacion.sumOf { Math.max(0.0, numero(it.monto)) })
    /**
     * Allows a gap of one cent either way, so overpaying also blocks confirmation.
     */
    val puedeConfirmar get() = Math.abs(faltante) <= 0.01

    fun iniciarRegistro() {
        if (filas.isEmpty() || registrando) return
        // The reason must have at least five characters after trimming, or the user gets a notice
        // and the field is focused.
        if (motivo.trim().length < 5) {
            _avisos.tryEmit(AvisoCompra(R.string.dc_motivo_obligatorio))
            _enfocarMotivo.tryEmit(Unit)
            return
        }
        // The supplier's balance is proposed up to the total. With a total of 150 and a balance of
        // 100, this gives cuenta 100 and efectivo 50. With a balance of 200, it gives a single
        // cuenta line of 150 and no efectivo line.
        val dispersion = if (proveedor != null) centavos(minOf(total, proveedorSaldo)) else 0.0
        val base = buildList {
            if (dispersion > 0) add(PagoFila(++filaSeq, "cuenta_proveedor", sinCeros(dispersion)))
            val efectivo = centavos(total - dispersion)
            // The isEmpty check makes sure at least one line exists, so a zero total still yields
            // an efectivo line of 0.
            if (efectivo > 0 || isEmpty()) add(PagoFila(++filaSeq, "efectivo", sinCeros(Math.max(efectivo, 0.0))))
        }
        // Each opening replaces any earlier settlement lines.
        liquidacion = base
        liquidacionAbierta = true
    }

    fun cerrarLiquidacion() { liquidacionAbierta = false }
    fun agregarFilaLiquidacion() { liquidacion = liquidacion + PagoFila(++filaSeq, "efectivo", "") }

    fun cambiarFilaLiquidacion(id: Int, cambio: (PagoFila) -> PagoFila) {
        liquidacion = liquidacion.map { if (it.id == id) cambio(it) else it }
    }

    fun quitarFilaLiquidacion(id: Int) { liquidacion = liquidacion.filter { it.id != id } }

    fun confirmarLiquidacion() {
        if (!puedeConfirmar) return
        // Account and article-exchange lines are summed into two totals, and every other method
        // becomes its own payment. For example, cuenta 100 plus two efectivo lines of 30 and 20
        // gives aplicadoCuenta 100 and two payments.
        var aplicadoCuenta = 0.0
        var cambioArticulo = 0.0
        val pagos = mutableListOf<PagoARegistrar>()
        for (fila in liquidacion) {
            val m = Math.max(0.0, numero(fila.monto))
            if (m <= 0.0) continue
            when (fila.metodo) {
                "cuenta_proveedor" -> aplicadoCuenta += m
                "cambio_articulo" -> cambioArticulo += m
                else -> pagos.add(PagoARegistrar(fila.metodo, m))
            }
        }
        liquidacionAbierta = false
        registrar(centavos(aplicadoCuenta), centavos(cambioArticulo), pagos)
    }

    // ---------- Registrar ----------

    private fun registrar(aplicadoCuenta: Double, cambioArticulo: Double, pagos: List<PagoARegistrar>) {
        if (registrando || filas.isEmpty()) return
        // The key is created and saved in the draft before the request. If the app stops
        // mid-request, the restored draft resends with the same key.
        val clave = clave ?: UUID.randomUUID().toString().also { clave = it; guardarBorrador() }
        // These values are snapshotted before launching, so edits made during the request change
        // neither what is sent nor the row count in the message.
        val proveedorSnap = proveedor
        val itemsCount = filas.size
        val items = filas.map { ItemADevolver(it.articuloId, it.nombre, it.cantidad, it.costoNum) }
        val motivoTrim = motivo.trim()
        registrando = true
        viewModelScope.launch {
            try {
                val res = DevolucionCompraApi.registrar(
                    clave = clave, proveedor = proveedorSnap, items = items,
                    motivo = motivoTrim, aplicadoCuenta = aplicadoCuenta, cambioArticulo = cambioArticulo, pagos = pagos,
                )
                // The server already had this key. The notice reports the existing id and total
                // instead of the new breakdown.
                if (res.repetida) {
                    _avisos.tryEmit(AvisoCompra(R.string.dc_ya_registrada, listOf(res.id, moneda(res.total))))
                } else {
                    // Only the parts with a nonzero amount are listed in the success message.
                    val partes = buildList {
                        if (res.aplicadoCuenta > 0) add(AvisoTexto.Res(R.string.dc_parte_cuenta, listOf(moneda(res.aplicadoCuenta))))
                        if (res.aplicadoCaja > 0) add(AvisoTexto.Res(R.string.dc_parte_caja, listOf(moneda(res.aplicadoCaja))))
                        if (res.aplicadoCambio > 0) add(AvisoTexto.Res(R.string.dc_parte_cambio, listOf(moneda(res.aplicadoCambio))))
                    }
                    val nombre: Any = proveedorSnap?.nombre ?: AvisoTexto.Res(R.string.co_sin_proveedor)
                    _avisos.tryEmit(AvisoCompra(R.string.dc_registrada, listOf(nombre, itemsCount, moneda(res.total), AvisoTexto.Unidos(partes))))
                }
                turnoAbierto = true
                // Clears the sheet and the key only after the server has answered successfully.
                limpiar()
            } catch (e: DevolucionCompraApi.ApiException) {
                // With no response, both the sheet and the key are kept, so a retry reuses the
                // same key.
                if (e.sinRespuesta) {
                    _avisos.tryEmit(AvisoCompra(R.string.dc_sin_respuesta))
                } else {
                    if (e.codigo == "sin_turno") turnoAbierto = false
                    avisar(e.message)
                }
                // refresca el saldo del proveedor actual
                proveedor?.let { cargarSaldo(it.id) }
            } finally {
                registrando = false
            }
        }
    }

    // ---------- Borrador persistente ----------

    private fun guardarBorrador() {
        val tid = tenantId ?: return
        // A pending key on its own is enough to keep the draft stored.
        if (filas.isEmpty() && proveedor == null && clave == null && motivo.isBlank()) {
            prefs.edit().remove(CLAVE_BORRADOR).apply()
            return
        }
        // Settlement lines, the article search text and the balance are not stored. The balance is
        // fetched again on restore.
        val json = JSONObject()
            .put("tenantId", tid)
            .put("rowSeq", rowSeq)
            .put("clave", clave ?: JSONObject.NULL)
            .put("motivo", motivo)
            .put("proveedor", proveedor?.let {
                JSONObject().put("id", it.id).put("nombre", it.nombre).put("nit", it.nit).put("municipio", it.municipio)
            } ?: JSONObject.NULL)
            .put("filas", JSONArray().apply {
                filas.forEach { f ->
                    put(JSONObject()
                        .put("rowId", f.rowId).put("articuloId", f.articuloId).put("nombre", f.nombre)
                        .put("cantidad", f.cantidad).put("costo", f.costo)
                        .put("unidad", f.unidad).put("cantidadPorUnidad", f.cantidadPorUnidad))
                }
            })
        prefs.edit().putString(CLAVE_BORRADOR, json.toString()).apply()
    }

    private fun retomarBorrador() {
        // If the sheet was edited before the session arrived, the current state wins and
        // overwrites the stored draft.
        if (filas.isNotEmpty() || proveedor != null || motivo.isNotBlank()) { guardarBorrador(); return }
        // The return inside this inline lambda exits retomarBorrador. A missing or unparsable
        // draft silently restores nothing.
        val json = runCatching {
            val raw = prefs.getString(CLAVE_BORRADOR, null) ?: return
            JSONObject(raw)
        }.getOrNull() ?: return
        // A draft from another tenant is ignored but left in place.
        if (json.optInt("tenantId", -1) != tenantId) return
        // Every row is parsed before any state is assigned. A missing rowId or articuloId
        // therefore abandons the whole restore and leaves the sheet untouched.
        runCatching {
            val arr = json.optJSONArray("filas") ?: JSONArray()
            val restauradas = (0 until arr.length()).map { i ->
                val f = arr.getJSONObject(i)
                FilaDevolucion(
                    rowId = f.getInt("rowId"), articuloId = f.getInt("articuloId"), nombre = f.optString("nombre"),
                    cantidad = f.optDouble("cantidad", 1.0).takeIf { it > 0 } ?: 1.0,
                    costo = f.optString("costo", "0"), unidad = f.optString("unidad", "UND"),
                    cantidadPorUnidad = f.optDouble("cantidadPorUnidad", 1.0).takeIf { it > 0 } ?: 1.0,
                )
            }
            val prov = json.optJSONObject("proveedor")?.let { p ->
                ProveedorCompra(p.getInt("id"), p.optString("nombre"), p.optString("nit"), p.optString("municipio"))
            }
            filas = restauradas
            rowSeq = Math.max(json.optInt("rowSeq", 0), restauradas.maxOfOrNull { it.rowId } ?: 0)
            // A null or blank stored key is restored as no key.
            clave = if (json.isNull("clave")) null else json.optString("clave").takeIf { it.isNotBlank() }
            motivo = json.optString("motivo", "")
            proveedor = prov
            busquedaProveedor = prov?.nombre ?: ""
            prov?.let { cargarSaldo(it.id) }
            // The resume notice appears only when rows were restored.
            if (restauradas.isNotEmpty()) _avisos.tryEmit(AvisoCompra(R.string.dc_retomando))
        }
    }

    internal fun avisar(mensaje: String?) {
        // When the error carries no message, this fixed Spanish text is shown instead.
        _avisos.tryEmit(AvisoCompra(mensaje = mensaje ?: "No se pudo completar la operación."))
    }
}
