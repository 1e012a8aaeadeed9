package com.norrorix.app.feature.compra

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloComprable
import com.norrorix.app.core.network.AuthApi
import com.norrorix.app.core.network.CompraApi
import com.norrorix.app.core.network.InventarioApi
import com.norrorix.app.core.network.ItemARegistrar
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.PagoARegistrar
import com.norrorix.app.core.network.ProveedorCompra
import com.norrorix.app.core.network.TurnosCajaApi
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ── Helpers compartidos de dinero ────────────────────────────────────────

    fun moneda(valor: Double): String = Moneda.formatear(valor)

    /** Lee un número aceptando coma decimal ("3,5" == "3.5"). */
    fun numero(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

    /** Redondea a 2 decimales y quita ceros sobrantes: 2.0 -> "2", 2.456 -> "2.46". */
    fun sinCeros(d: Double): String =
        java.math.BigDecimal(d.toString()).setScale(2, java.math.RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString()

    private val LOCALE_CO = java.util.Locale("es", "CO")

/**
 * Estado de la pantalla de **compras** (entradas de inventario): catálogos,
 * planilla de artículos, proveedor, pagos y el borrador guardado en el
 * dispositivo para poder retomarlo.
 */
class CompraViewModel(app: Application) : AndroidViewModel(app) {

    /* ---------- catálogos (cargados una vez al entrar) ---------- */

    var proveedores by mutableStateOf<List<ProveedorCompra>>(emptyList()); private set
    var articulos by mutableStateOf<List<ArticuloComprable>>(emptyList()); private set
    var metodos by mutableStateOf(MetodosPagoApi.METODOS_POR_DEFECTO); private set
    /** Si hay turno de caja abierto (`null` mientras se consulta). Una compra sin
     *  turno la rechaza el backend con `sin_turno`. */
    var turnoAbierto by mutableStateOf<Boolean?>(null); private set
    /** Si el chequeo de "bajo el mínimo" está activo; apagado, `porReponer` cuenta 0. */
    private var bajoMinimoActivo by mutableStateOf(true)

    /* ---------- la planilla + el proveedor que la entrega ---------- */

    var busquedaProveedor by mutableStateOf("")
        private set
    var busquedaArticulo by mutableStateOf("")

    /** Proveedor elegido (`null` = todavía no se pone). */
    var proveedor by mutableStateOf<ProveedorCompra?>(null); private set
    var filas by mutableStateOf<List<FilaCompra>>(emptyList()); private set
    /** Panel "Total a pagar": método + monto (varios métodos en un mismo pago). */
    var pagosAbierto by mutableStateOf(false); private set
    var pagos by mutableStateOf<List<PagoFila>>(emptyList()); private set
    var registrando by mutableStateOf(false); private set

    /**
     * The buffer lets tryEmit succeed without suspending while the collector lags. With no
     * collector, notices are lost.
     */
    private val _avisos = MutableSharedFlow<AvisoCompra>(extraBufferCapacity = 8)
    val avisos: SharedFlow<AvisoCompra> = _avisos.asSharedFlow()

    /** Borrador de la planilla, guardado como JSON junto con el tenant. */
    private val prefs: SharedPreferences =
        app.getSharedPreferences(ARCHIVO, Context.MODE_PRIVATE)

    /** Clave de idempotencia: se genera al registrar (o se hereda del borrador
     *  al retomarlo) y se descarta al limpiar la planilla. */
    private var clave: String? = null

    /** Tenant de la sesión abierta; sin él no se guarda ni se retoma el borrador. */
    private var tenantId: Int? = null
    /**
     * rowSeq is stored with the draft, while pagoSeq starts again at 0.
     */
    private var rowSeq = 0
    private var pagoSeq = 0

    init {
        viewModelScope.launch {
            runCatching { CompraApi.proveedores() }.onSuccess { proveedores = it }
                .onFailure { avisar(it.message) }
        }
        viewModelScope.launch {
            runCatching { CompraApi.articulos() }.onSuccess { articulos = it }
                .onFailure { avisar(it.message) }
        }
        // On failure the defaults stay in place: the built-in methods, an unknown shift, and the
        // minimum check left on.
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodos = it }
        }
        viewModelScope.launch {
            runCatching { TurnosCajaApi.hayTurnoAbierto() }.onSuccess { turnoAbierto = it }
        }
        viewModelScope.launch {
            runCatching { InventarioApi.bajoMinimoActivo() }.onSuccess { bajoMinimoActivo = it }
        }
        /* El borrador solo se retoma con una sesión abierta, que da el tenant. */
        viewModelScope.launch {
            // A failed session query is treated as having no session, so no draft is resumed or
            // saved.
            val sesion = runCatching { AuthApi.estadoSesion() }.getOrNull()
            if (sesion is AuthApi.EstadoSesion.Abierta) {
                tenantId = sesion.datos.tenantId
                retomarBorrador()
            }
        }
    }

    /* ---------- total vivo ---------- */

    val total: Double get() = filas.sumOf { it.subtotal }

    /**
     * Artículos en o bajo su existencia mínima.
     * Si el chequeo está apagado se cuenta 0.
     */
    val porReponer: Int
        get() = if (bajoMinimoActivo)
            /**
             * Articles with a minimum of 0 or less are never counted. Stock equal to the minimum
             * counts.
             */
            articulos.count { it.existenciaMinima > 0 && it.existencia <= it.existenciaMinima }
        else 0

    /* ---------- buscador de PROVEEDOR ---------- */

    fun cambiarBusquedaProveedor(texto: String) { busquedaProveedor = texto }

    /**
     * Coincidencias por nombre o NIT. Vacía con poco texto o cuando el texto
     * es el nombre del proveedor ya elegido.
     */
    val proveedoresEncontrados: List<ProveedorCompra>
        get() {
            val q = busquedaProveedor.trim().lowercase()
            // This compares the untrimmed text with the chosen supplier's name. Right after
            // choosing, when the box holds exactly that name, the list hides.
            if (q.length < 2 || busquedaProveedor == proveedor?.nombre) return emptyList()
            return proveedores.filter {
                it.nombre.lowercase().contains(q) || it.nit.lowercase().contains(q)
            }.take(20)
        }

    /** Artículos que coinciden por nombre, hasta 30. Quedan fuera los preparados
     *  y los productos que tienen lugar asignado. */
    val articulosEncontrados: List<ArticuloComprable>
        get() {
            val q = busquedaArticulo.trim().lowercase()
            if (q.length < 2) return emptyList()
            return articulos.filter {
                !it.preparado &&
                    !(it.esProducto && it.lugar.isNotEmpty()) &&
                    it.nombre.lowercase().contains(q)
            }.take(30)
        }

    fun elegirProveedor(p: ProveedorCompra) {
        proveedor = p
        busquedaProveedor = p.nombre
        guardarBorrador()
    }

    /** "Cambiar proveedor" de la línea elegida. */
    fun quitarProveedor() {
        proveedor = null
        busquedaProveedor = ""
        guardarBorrador()
    }

    /** Agregar artículo a la planilla — duplicado suma cantidad. */
    fun agregar(a: ArticuloComprable) {
        // Rows are matched by article id, so choosing the same article again adds 1 to its
        // quantity instead of adding a row.
        val existente = filas.find { it.articuloId == a.id }
        filas = if (existente != null)
            filas.map {
                if (it.rowId == existente.rowId)
                    it.copy(cantidad = Cantidades.redondear(it.cantidad + 1.0))
                else it
            }
        else
            /* El costo sale del catálogo; el vencimiento queda vacío. */
            filas + FilaCompra(
                rowId = ++rowSeq,
                articuloId = a.id,
                nombre = a.nombre,
                cantidad = 1.0,
                costo = sinCeros(a.costo),
                iva = a.iva,
                vence = "",
                unidad = a.unidad,
                cantidadPorUnidad = a.cantidadPorUnidad,
            )
        busquedaArticulo = ""
        guardarBorrador()
    }

    fun cambiarFila(rowId: Int, cambio: (FilaCompra) -> FilaCompra) {
        filas = filas.map { if (it.rowId == rowId) cambio(it) else it }
        guardarBorrador()
    }

    fun quitarFila(rowId: Int) {
        filas = filas.filter { it.rowId != rowId }
        guardarBorrador()
    }

    /**
     * Reiniciar TODA la planilla de un golpe: las filas, el proveedor y los
     * buscadores quedan como al abrir.
     */
    fun vaciarPlanilla() {
        // This does nothing while registering or when there is nothing to clear, and then no
        // notice is sent.
        if (registrando || (filas.isEmpty() && proveedor == null)) return
        limpiar()
        _avisos.tryEmit(AvisoCompra(R.string.co_vaciada))
    }

    /** Deja la planilla vacía —al registrar bien o al vaciarla— y descarta la
     *  clave, así una compra nueva pide una clave nueva. */
    private fun limpiar() {
        filas = emptyList()
        proveedor = null
        busquedaProveedor = ""
        busquedaArticulo = ""
        clave = null
        guardarBorrador()
    }

    /* ---------- el cierre: pagos ----------
     * Se abre "Total a pagar", se marcan uno o varios métodos con sus montos;
     * lo que no se cubre queda a crédito.
     */

    val pagado: Double get() = pagos.sumOf { max(0.0, numero(it.monto)) }
    /**
     * Overpayment never makes this negative. A total of 50 with 60 paid gives 0.
     */
    val restante: Double get() = max(0.0, total - pagado)

    /** Con proveedor el faltante puede quedar a crédito; sin proveedor hay que
     *  cubrir el total. */
    val puedeConfirmar: Boolean
        get() = proveedor != null || restante <= 0.005

    fun abrirPagos() {
        if (filas.isEmpty() || registrando) return
        // The panel opens with the whole total in cash, so the default is a full cash payment.
        pagos = listOf(PagoFila(++pagoSeq, "efectivo", sinCeros(total)))
        pagosAbierto = true
    }

    fun cerrarPagos() { pagosAbierto = false }

    fun agregarPago() { pagos = pagos + PagoFila(++pagoSeq, "efectivo", "") }

    /**
     * Payments are never saved to the draft, so they are lost if the screen is recreated.
     */
    fun cambiarPago(id: Int, cambio: (PagoFila) -> PagoFila) {
        pagos = pagos.map { if (it.id == id) cambio(it) else it }
    }

    fun quitarPago(id: Int) { pagos = pagos.filter { it.id != id } }

    /** Cierra el panel y registra la compra con los pagos de monto positivo. */
    fun confirmarPagos() {
        if (!puedeConfirmar) return
        pagosAbierto = false
        // Rows with zero or negative amounts are dropped. Whatever they leave uncovered is
        // registered as credit.
        registrar(pagos
            .map { PagoARegistrar(it.metodo, max(0.0, numero(it.monto))) }
            .filter { it.monto > 0 })
    }

    /**
     * An unknown slug is shown uppercased instead of by its name.
     */
    private fun nombreMetodo(slug: String): String = metodos.find { it.slug == slug }?.nombre
        ?: slug.uppercase()

    private fun registrar(pagosAEnviar: List<PagoARegistrar>) {
        if (registrando || filas.isEmpty()) return
        /* La clave se genera una sola vez y se guarda en el borrador, así un
         * reintento usa la misma. */
        val idempotencia = clave ?: UUID.randomUUID().toString().also {
            clave = it
            guardarBorrador()
        }
        // These are snapshots taken before the launch. The sheet can still change while the
        // request runs, and the notice must describe what was actually sent.
        val prov = proveedor
        val filasEnviadas = filas
        val totalEnviado = total
        val cubierto = pagosAEnviar.sumOf { it.monto }
        val items = filasEnviadas.map {
            ItemARegistrar(
                articuloId = it.articuloId,
                nombre = it.nombre,
                cantidad = it.cantidad,
                costo = it.costoNum,
                iva = it.iva,
                vence = it.vence.ifBlank { null },
            )
        }
        // Set before the launch, so a second confirm while the request is in flight returns at the
        // guard above. The finally block always resets it.
        registrando = true
        viewModelScope.launch {
            try {
                val r = CompraApi.registrar(idempotencia, prov, items, pagosAEnviar)
                // The server already had this idempotency key, so it reports the earlier purchase
                // instead of creating a new one.
                if (r.repetida) _avisos.tryEmit(
                    AvisoCompra(R.string.co_ya_registrada, listOf(r.id, moneda(r.total)))
                ) else {
                    // Sin pago: a crédito; pago parcial: pagado y pendiente; completo: métodos usados.
                    val pago = when {
                        cubierto <= 0.0 -> AvisoTexto.Res(R.string.co_a_credito)
                        // An overpayment falls through to the branch that lists the methods used.
                        cubierto < totalEnviado -> AvisoTexto.Res(
                            R.string.co_pago_parcial,
                            listOf(moneda(cubierto), moneda(totalEnviado - cubierto))
                        )
                        else -> AvisoTexto.Plano(
                            pagosAEnviar.joinToString(" + ") { nombreMetodo(it.metodo) }
                        )
                    }
                    val quien: Any = prov?.nombre ?: AvisoTexto.Res(R.string.co_sin_proveedor)
                    _avisos.tryEmit(
                        AvisoCompra(
                            R.string.co_registrada,
                            listOf(quien, filasEnviadas.size, moneda(r.total), pago)
                        )
                    )
                }
                // Una compra aceptada implica que hay turno abierto.
                turnoAbierto = true
                // The sheet is cleared only after the server accepts the purchase, including a
                // repeated one. On any error, the rows, supplier and key stay for a retry.
                limpiar()
            } catch (e: CompraApi.ApiException) {
                when {
                    /* Sin respuesta del servidor: la planilla y su clave se
                     * conservan para reintentar. */
                    e.sinRespuesta -> _avisos.tryEmit(AvisoCompra(R.string.co_sin_respuesta))
                    // The shift flag is cleared so the screen reflects what the server just
                    // reported.
                    e.codigo == "sin_turno" -> {
                        turnoAbierto = false
                        avisar(e.message)
                    }
                    else -> avisar(e.message)
                }
            } finally {
                registrando = false
            }
        }
    }

    /* ---------- borrador ----------
     * El proveedor, las filas y la clave se guardan solos; los pagos no. */

    private fun guardarBorrador() {
        // Without a tenant nothing is written. Edits made before the session check finishes are
        // saved once retomarBorrador runs.
        val tid = tenantId ?: return
        // With nothing left to keep, the stored draft is removed rather than saved empty. A
        // pending key alone still keeps the draft.
        if (filas.isEmpty() && proveedor == null && clave == null) {
            prefs.edit().remove(CLAVE_BORRADOR).apply()
            return
        }
        val prov = proveedor?.let {
            JSONObject().put("id", it.id).put("nombre", it.nombre)
                .put("nit", it.nit).put("municipio", it.municipio)
        } ?: JSONObject.NULL
        val items = JSONArray()
        filas.forEach {
            items.put(JSONObject().put("rowId", it.rowId).put("articuloId", it.articuloId)
                .put("nombre", it.nombre).put("cantidad", it.cantidad)
                .put("costo", it.costo).put("iva", it.iva).put("vence", it.vence)
                .put("unidad", it.unidad).put("cantidadPorUnidad", it.cantidadPorUnidad))
        }
        val borrador = JSONObject()
            .put("tenantId", tid)
            .put("rowSeq", rowSeq)
            .put("clave", clave ?: JSONObject.NULL)
            .put("proveedor", prov)
            .put("filas", items)
        prefs.edit().putString(CLAVE_BORRADOR, borrador.toString()).apply()
    }

    /**
     * Retoma la planilla guardada del mismo tenant, SOLO si esta pantalla no
     * trae una propia ya; si la trae, es esa la que se guarda.
     */
    private fun retomarBorrador() {
        // A sheet already started on this screen wins, and it overwrites whatever draft was
        // stored.
        if (filas.isNotEmpty() || proveedor != null) {
            guardarBorrador()   // guarda la planilla que ya hay
            return
        }
        val v = runCatching {
            // Because runCatching is inline, this return leaves retomarBorrador when no draft is
            // stored.
            val texto = prefs.getString(CLAVE_BORRADOR, null) ?: return
            JSONObject(texto)
        }.getOrNull() ?: return
        // A draft from another tenant is neither read nor deleted.
        if (v.optInt("tenantId", -1) != tenantId) return   // ajena: se deja en paz
        try {
            val items = v.optJSONArray("filas") ?: JSONArray()
            // Every entry is parsed before any state changes. A malformed entry throws into the
            // catch and leaves the screen as it was.
            val recuperadas = (0 until items.length()).map { i ->
                val o = items.getJSONObject(i)
                FilaCompra(
                    rowId = o.getInt("rowId"),
                    articuloId = o.getInt("articuloId"),
                    nombre = o.optString("nombre"),
                    cantidad = o.optDouble("cantidad", 1.0).takeIf { it > 0 } ?: 1.0,
                    costo = o.optString("costo", "0"),
                    iva = o.optDouble("iva", 0.0),
                    vence = o.optString("vence", ""),
                    unidad = o.optString("unidad", "UND"),
                    cantidadPorUnidad = o.optDouble("cantidadPorUnidad", 1.0).takeIf { it > 0 } ?: 1.0,
                )
            }
            val prov = v.optJSONObject("proveedor")?.let {
                ProveedorCompra(
                    id = it.getInt("id"),
                    nombre = it.optString("nombre"),
                    nit = it.optString("nit"),
                    municipio = it.optString("municipio"),
                )
            }
            filas = recuperadas
            // The sequence resumes past the highest restored rowId, so new rows never reuse an id.
            rowSeq = maxOf(v.optInt("rowSeq", 0), recuperadas.maxOfOrNull { it.rowId } ?: 0)
            // A stored JSON null or a blank string both mean there is no key.
            clave = if (v.isNull("clave")) null else v.optString("clave").takeIf { it.isNotBlank() }
            proveedor = prov
            busquedaProveedor = prov?.nombre ?: ""
            // The resume notice appears only when rows came back, not for a supplier alone.
            if (recuperadas.isNotEmpty()) _avisos.tryEmit(AvisoCompra(R.string.co_retomando))
        } catch (e: Throwable) {
            // borrador corrupto: se ignora, no tumba la pantalla
        }
    }

    /* ---------- avisos ---------- */

    private fun avisar(mensaje: String?) {
        _avisos.tryEmit(AvisoCompra(mensaje = mensaje ?: "No se pudo completar la operaci\u00f3n."))
    }

    private companion object {
        const val ARCHIVO = "compra_borrador"
        const val CLAVE_BORRADOR = "borrador"
    }
}
