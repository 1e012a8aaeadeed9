/*
 * Drives a table's order screen, holding the loaded table, the article and client searches, the
 * payment modal and the messages as Compose state. Several edits change mesa locally first. They
 * then take the server's answer, or go back to the earlier snapshot when the server replies with
 * an error. mutacionesEnVuelo counts writes in progress, and terminarMutacion runs a queued
 * confirmation or a reload asked for by table events only once that count drops to zero. Article
 * adds queue on a mutex and, like payments, run in a companion scope; a payment that gets no reply
 * is retried with growing waits.
 */
package com.norrorix.app.feature.detalle_mesa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.ConfiguracionApi
import com.norrorix.app.core.network.ConfiguracionCobro
import com.norrorix.app.core.network.EscuchaDeEventos
import com.norrorix.app.core.network.ItemPedido
import com.norrorix.app.core.network.LobbyApi
import com.norrorix.app.core.network.MesaDetalle
import com.norrorix.app.core.network.MesasVistas
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.Persona
import com.norrorix.app.core.network.ResultadoCobro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val REINTENTOS_COBRO: Int = 6

// Espera entre reintentos: 2 s por intento, con tope de 20 s.
private fun esperaReintentoMs(intento: Int): Long = (2000L * intento).coerceAtMost(20000L)

// A partir de cuántos caracteres se busca en el buscador del catálogo.
private const val LARGO_MINIMO_BUSQUEDA: Int = 3

// El buscador de cliente arranca con 2 letras.
private const val LARGO_MINIMO_BUSQUEDA_CLIENTE: Int = 2

class DetalleMesaViewModel : ViewModel() {

    /**
     * Each public property below reads a private mutableStateOf so Compose redraws on change;
     * setters marked internal let the extension functions such as imprimirPrecuentaMesa write
     * them.
     */
    private var mesaActualEstado by mutableStateOf<MesaDetalle?>(null)
    var mesa: MesaDetalle?
        get() = mesaActualEstado
        /**
         * Every assignment, whether optimistic, a server response or a rollback, also hands a
         * non-null table to MesasVistas.recordar; cargarMesa seeds mesa from MesasVistas.ultima
         * before the network answers.
         */
        internal set(valor) {
            mesaActualEstado = valor
            if (valor != null) MesasVistas.recordar(valor)
        }

    /**
     * Starts true so the screen shows loading until cargarMesa decides whether a remembered table
     * can be shown.
     */
    private var cargandoEstado by mutableStateOf(true)
    var cargando: Boolean
        get() = cargandoEstado
        private set(valor) { cargandoEstado = valor }

    private var mensajeErrorEstado by mutableStateOf<String?>(null)
    var mensajeError: String?
        get() = mensajeErrorEstado
        private set(valor) { mensajeErrorEstado = valor }

    private var textoBusquedaArticuloEstado by mutableStateOf("")
    var textoBusquedaArticulo: String
        get() = textoBusquedaArticuloEstado
        private set(valor) { textoBusquedaArticuloEstado = valor }

    private var resultadosBusquedaArticuloEstado by mutableStateOf<List<ArticuloResumen>>(emptyList())
    var resultadosBusquedaArticulo: List<ArticuloResumen>
        get() = resultadosBusquedaArticuloEstado
        private set(valor) { resultadosBusquedaArticuloEstado = valor }

    /**
     * Computed on each read from the catalog objects, not held as state here.
     */
    val catalogoDisponible: Boolean get() = CatalogoArticulos.estaCargado
    val clientesDisponible: Boolean get() = CatalogoClientes.estaCargado

    private var mostrandoBuscadorClienteEstado by mutableStateOf(false)
    var mostrandoBuscadorCliente: Boolean
        get() = mostrandoBuscadorClienteEstado
        private set(valor) { mostrandoBuscadorClienteEstado = valor }

    private var textoBusquedaClienteEstado by mutableStateOf("")
    var textoBusquedaCliente: String
        get() = textoBusquedaClienteEstado
        private set(valor) { textoBusquedaClienteEstado = valor }

    private var resultadosBusquedaClienteEstado by mutableStateOf<List<Persona>>(emptyList())
    var resultadosBusquedaCliente: List<Persona>
        get() = resultadosBusquedaClienteEstado
        private set(valor) { resultadosBusquedaClienteEstado = valor }

    /**
     * Error slot shared by item, confirmation, payment, print and delivery actions; most of them
     * clear it before starting, so only the latest failure shows.
     */
    private var mensajeErrorAgregarEstado by mutableStateOf<String?>(null)
    var mensajeErrorAgregar: String?
        get() = mensajeErrorAgregarEstado
        internal set(valor) { mensajeErrorAgregarEstado = valor }

    private var imprimiendoPrecuentaEstado by mutableStateOf(false)
    var imprimiendoPrecuenta: Boolean
        get() = imprimiendoPrecuentaEstado
        internal set(valor) { imprimiendoPrecuentaEstado = valor }

    private var mensajeInfoEstado by mutableStateOf<String?>(null)
    var mensajeInfo: String?
        get() = mensajeInfoEstado
        internal set(valor) { mensajeInfoEstado = valor }

    private var entregandoEstado by mutableStateOf(false)
    var entregando: Boolean
        get() = entregandoEstado
        internal set(valor) { entregandoEstado = valor }

    private var confirmandoEstado by mutableStateOf(false)
    var confirmando: Boolean
        get() = confirmandoEstado
        private set(valor) { confirmandoEstado = valor }

    /**
     * Set when confirmarMesa is called while writes are still running; terminarMutacion sends the
     * confirmation once the count reaches zero.
     */
    private var confirmacionEsperando = false
    /**
     * Writes launched and not yet finished; raised before each launch and lowered by
     * terminarMutacion from a finally block or after runCatching, so failures still release it.
     */
    private var mutacionesEnVuelo = 0
    /**
     * Remembers a reload requested by table events during writes, so it runs after them instead of
     * overwriting optimistic rows.
     */
    private var quedoUnAvisoSinAtender = false

    // Los renglones agregados de forma optimista llevan ids negativos hasta que responde el servidor.
    private var siguienteIdTemporal = -1

    /**
     * Lets only one LobbyApi.agregarArticulo call run at a time.
     */
    private val turnoAlta = Mutex()

    /**
     * Defaults used until the init fetches succeed; a failed fetch keeps them without any message.
     */
    private var metodosPago: List<MetodoPago> = MetodosPagoApi.METODOS_POR_DEFECTO
    private var configuracionCobro: ConfiguracionCobro =
        ConfiguracionCobro(propinaSugeridaPct = 10.0, manejoDocumentos = "preguntar")

    /**
     * Only ever set to true, after the server accepts a payment or a retried payment finds the
     * table already empty; nothing here resets it.
     */
    private var cobroConfirmadoEstado by mutableStateOf(false)
    val cobroConfirmado: Boolean
        get() = cobroConfirmadoEstado

    /**
     * Non-null while the payment modal is open; cargarSaldoFavor compares against this exact
     * instance before applying the balance.
     */
    private var estadoCobroEstado by mutableStateOf<EstadoModalCobro?>(null)
    val estadoCobro: EstadoModalCobro?
        get() = estadoCobroEstado

    /**
     * Three independent coroutines tied to the view model: the event collector runs until the view
     * model is cleared, and the two config fetches fill metodosPago and configuracionCobro, which
     * abrirCobro and tocarBotonFactura read later.
     */
    init {
        viewModelScope.launch {
            EscuchaDeEventos.mesas.collect(MesaEventCollector(this@DetalleMesaViewModel))
        }
        viewModelScope.launch {
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodosPago = it }
        }
        viewModelScope.launch {
            runCatching { ConfiguracionApi.obtenerParaCobro() }
                .onSuccess { configuracionCobro = it }
        }
    }

    fun abrirBuscadorCliente() {
        mostrandoBuscadorCliente = true
        textoBusquedaCliente = ""
        resultadosBusquedaCliente = emptyList()
    }

    fun cerrarBuscadorCliente() {
        mostrandoBuscadorCliente = false
        textoBusquedaCliente = ""
        resultadosBusquedaCliente = emptyList()
    }

    /**
     * Needs at least two characters after trimming, so one letter padded with spaces clears the
     * results; CatalogoClientes.buscar receives the untrimmed text.
     */
    fun alCambiarBusquedaCliente(texto: String) {
        textoBusquedaCliente = texto
        resultadosBusquedaCliente = if (texto.trim().length < 2) {
            emptyList()
        } else {
            CatalogoClientes.buscar(texto)
        }
    }

    /**
     * Shows the new client name at once, then takes the server's table. An error with a server
     * reply restores the snapshot and shows the message, while a missing reply keeps the
     * optimistic name.
     */
    fun seleccionarCliente(persona: Persona) {
        val estado = mesa ?: return
        cerrarBuscadorCliente()
        mesa = estado.copy(clienteNombre = persona.nombre)
        // Counted before launching so a table event arriving during the call is deferred rather
        // than overwriting the optimistic name.
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.asignarCliente(estado.id, persona.nombre)
            } catch (e: LobbyApi.ApiException) {
                if (!e.sinRespuesta) {
                    mesa = estado
                    mensajeErrorAgregar = e.message
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    /**
     * Rows with temporary ids are skipped because they get a server id only when an add's response
     * replaces mesa. The quantity comes from the current mesa row, not the passed item: with
     * cantidad 2.0, delta -1 sends 1, and delta -2 sends 0, which drops the row locally.
     * Fractional quantities are truncated first, so 1.5 plus 1 becomes 2.
     */
    fun cambiarCantidad(item: ItemPedido, delta: Int) {
        if (esTemporal(item)) return
        val estado = mesa ?: return
        val articulo = estado.articulos.firstOrNull { it.id == item.id } ?: return
        val nuevaCantidad = articulo.cantidad.toInt() + delta
        mesa = aplicarCambioCantidad(estado, articulo, nuevaCantidad)
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.actualizarCantidad(estado.id, item.id, nuevaCantidad)
            } catch (e: LobbyApi.ApiException) {
                if (!e.sinRespuesta) {
                    mesa = estado
                    mensajeErrorAgregar = e.message
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    private fun aplicarCambioCantidad(
        mesaActual: MesaDetalle,
        item: ItemPedido,
        nuevaCantidad: Int,
    ): MesaDetalle {
        // Adjusts the total by price times the change: precioUnitario 500 going from 2 to 0 gives
        // 500 * (0 - 2) = -1000, and the row is removed.
        val delta = item.precioUnitario * (nuevaCantidad - item.cantidad)
        val nuevos = if (nuevaCantidad <= 0) {
            mesaActual.articulos.filter { it.id != item.id }
        } else {
            mesaActual.articulos.map {
                if (it.id == item.id) it.copy(cantidad = nuevaCantidad.toDouble()) else it
            }
        }
        return mesaActual.copy(articulos = nuevos, total = mesaActual.total + delta)
    }

    /**
     * Confirmed rows go through anular with no local change. Unconfirmed ones disappear at once
     * and the total drops by precioUnitario * cantidad; the snapshot comes back if the server
     * answers with an error.
     */
    fun eliminarItem(item: ItemPedido) {
        if (esTemporal(item)) return
        if (item.confirmado) {
            anular(item)
            return
        }
        val estado = mesa ?: return
        mesa = estado.copy(
            articulos = estado.articulos.filter { it.id != item.id },
            total = estado.total - item.precioUnitario * item.cantidad,
        )
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.eliminarArticulo(estado.id, item.id)
            } catch (e: LobbyApi.ApiException) {
                if (!e.sinRespuesta) {
                    mesa = estado
                    mensajeErrorAgregar = e.message
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    /**
     * Nothing changes locally, so a server error refetches the table instead of rolling back, and
     * the message shows even when no reply came. A trimmed text equal to the current comment sends
     * nothing, so clearing a row that has no comment is a no-op.
     */
    fun guardarComentario(item: ItemPedido, texto: String, soloUnaUnidad: Boolean) {
        if (esTemporal(item) || item.confirmado) return
        val estado = mesa ?: return
        val textoLimpio = texto.trim()
        if (textoLimpio == (item.comentario ?: "")) return
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                // soloUnaUnidad picks LobbyApi.separarUnidadConComentario instead of
                // actualizarComentario; either way the returned table replaces mesa.
                val actualizada = if (soloUnaUnidad) {
                    LobbyApi.separarUnidadConComentario(estado.id, item.id, textoLimpio)
                } else {
                    LobbyApi.actualizarComentario(estado.id, item.id, textoLimpio)
                }
                mesa = actualizada
            } catch (e: LobbyApi.ApiException) {
                mensajeErrorAgregar = e.message
                if (!e.sinRespuesta) {
                    runCatching { LobbyApi.obtenerMesa(estado.id) }
                        .onSuccess { mesa = it }
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    fun fijarPrecio(item: ItemPedido, precioBase: Double) {
        if (esTemporal(item) || item.confirmado) return
        val estado = mesa ?: return
        // Skips only when the price is unchanged and the row is already marked special: 800 on a
        // special 800 row returns, but 800 on a normal 800 row is still sent.
        if (precioBase == item.precioUnitario && item.precioEspecial) return
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.fijarPrecio(estado.id, item.id, precioBase)
            } catch (e: LobbyApi.ApiException) {
                mensajeErrorAgregar = e.message
                if (!e.sinRespuesta) {
                    runCatching { LobbyApi.obtenerMesa(estado.id) }
                        .onSuccess { mesa = it }
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    /**
     * Used for confirmed rows; no local change is made, so a failure only sets the message.
     */
    private fun anular(item: ItemPedido) {
        val estado = mesa ?: return
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.anularArticulo(estado.id, item.id, "")
            } catch (e: LobbyApi.ApiException) {
                mensajeErrorAgregar = e.message
            } finally {
                terminarMutacion()
            }
        }
    }

    /**
     * Negative ids are the ones aplicarAltaOptimista hands out from siguienteIdTemporal.
     */
    fun esTemporal(item: ItemPedido): Boolean = item.id < 0

    /**
     * Opens only for a non-empty table whose rows are all confirmed. A blank or missing client
     * becomes Consumidor final, the same text tocarBotonFactura checks. The balance lookup runs
     * afterwards and is applied only while this same modal stays open.
     */
    fun abrirCobro() {
        val estado = mesa ?: return
        if (estado.articulos.isEmpty()) return
        if (estado.articulos.any { !it.confirmado }) return
        val cliente = estado.clienteNombre?.takeIf { it.isNotBlank() } ?: "Consumidor final"
        val modal = EstadoModalCobro(
            estado.id,
            "Mesa ${estado.numero}",
            estado.total,
            cliente,
            0.0,
            metodosPago,
            configuracionCobro.propinaSugeridaPct,
        )
        estadoCobroEstado = modal
        viewModelScope.launch { cargarSaldoFavor(cliente, modal) }
    }

    fun cerrarCobro() {
        estadoCobroEstado = null
    }

    /**
     * Blocks the invoice when an amount is still owed and either the client is Consumidor final
     * (trimmed, any case) or the cuentas_por_cobrar module is absent. After that, manejoDocumentos
     * decides: siempre and nunca send at once, with or without printing. Any other value,
     * including the default preguntar, parks the type on the modal until resolverPreguntaImprimir
     * answers.
     */
    fun tocarBotonFactura(tipo: String) {
        val modal = estadoCobroEstado ?: return
        val montos = modal.montos()
        val esConsumidorFinal = modal.clienteNombre.trim().equals("Consumidor final", ignoreCase = true)
        val faltanMediosDeCobro = esConsumidorFinal || !Permisos.tieneModulo("cuentas_por_cobrar")
        if (montos.faltaCobrar && faltanMediosDeCobro) return
        when (configuracionCobro.manejoDocumentos) {
            "siempre" -> enviarCobro(tipo, montos.enBase(), imprimir = true)
            "nunca" -> enviarCobro(tipo, montos.enBase(), imprimir = false)
            else -> modal.tipoFacturaPendienteDeImprimir = tipo
        }
    }

    /**
     * The pending type is cleared first and enviarCobro closes the modal, so a second answer
     * returns early instead of charging twice.
     */
    fun resolverPreguntaImprimir(imprimir: Boolean) {
        val modal = estadoCobroEstado ?: return
        val tipo = modal.tipoFacturaPendienteDeImprimir ?: return
        modal.tipoFacturaPendienteDeImprimir = null
        enviarCobro(tipo, modal.montos().enBase(), imprimir)
    }

    /**
     * Closes the modal and empties the table locally before the request, so the screen shows it as
     * freed. anterior is kept so intentarCobro can put it back when the charge is rejected, and
     * modal.subtotalBase goes along as the expected subtotal.
     */
    private fun enviarCobro(tipo: String, montos: MontosCobro, imprimir: Boolean) {
        val modal = estadoCobroEstado ?: return
        val anterior = mesa ?: return
        estadoCobroEstado = null
        mensajeErrorAgregar = null
        mesa = anterior.copy(clienteNombre = null, articulos = emptyList(), total = 0.0)
        alcanceAltas.launch {
            intentarCobro(modal.id, tipo, montos, imprimir, modal.subtotalBase, anterior)
        }
    }

    /**
     * Attempts the charge and calls itself again when no reply arrives. A MesaDesactualizada
     * result shows the server's current table and message, and any other result confirms the
     * payment. An error reply restores mesaAntes, except the mesa_sin_articulos code. That code
     * counts as success after an earlier cut and otherwise means the table was already charged.
     * Without a reply it waits esperaReintentoMs(intento) and retries with huboCorte set.
     */
    private suspend fun intentarCobro(
        mesaId: Int,
        tipo: String,
        montos: MontosCobro,
        imprimir: Boolean,
        subtotalEsperado: Double,
        mesaAntes: MesaDetalle,
        intento: Int = 1,
        huboCorte: Boolean = false,
    ) {
        try {
            when (val resultado = LobbyApi.cobrarMesa(
                mesaId = mesaId,
                tipoFactura = tipo,
                pagos = montos.pagos,
                propina = montos.propina,
                propinaMetodo = montos.propinaMetodo,
                descuento = montos.descuento,
                subtotalEsperado = subtotalEsperado,
                imprimir = imprimir,
            )) {
                is ResultadoCobro.MesaDesactualizada -> {
                    // mesa is replaced only if it still shows this table, since cargarMesa may
                    // have loaded another one during the call.
                    val estado = mesa
                    if (estado != null && estado.id == mesaId) {
                        mesa = resultado.mesaActual
                    }
                    mensajeErrorAgregar = resultado.mensaje
                }
                else -> cobroConfirmadoEstado = true
            }
        } catch (e: LobbyApi.ApiException) {
            if (!e.sinRespuesta) {
                // Tras un corte, una mesa ya vacía indica que el cobro anterior sí llegó.
                if (e.codigo == "mesa_sin_articulos") {
                    if (huboCorte) cobroConfirmadoEstado = true
                    else mensajeErrorAgregar =
                        "Esta mesa ya fue cobrada o liberada desde otro lugar."
                    return
                }
                val estado = mesa
                if (estado != null && estado.id == mesaId) mesa = mesaAntes
                mensajeErrorAgregar = e.message
                return
            }
            // Six attempts at most, with waits of 2, 4, 6, 8 and 10 seconds between them, about 30
            // seconds in all, so the 20-second cap is never reached here.
            if (intento >= 6) {
                mensajeErrorAgregar =
                    "No se pudo confirmar el cobro. Revise el reporte de ventas antes de reintentar."
                return
            }
            kotlinx.coroutines.delay(esperaReintentoMs(intento))
            intentarCobro(
                mesaId, tipo, montos, imprimir, subtotalEsperado,
                mesaAntes, intento + 1, huboCorte = true,
            )
        }
    }

    /**
     * imprimiendoPrecuenta stays true until imprimirPrecuentaMesa clears it in its finally block,
     * which blocks repeated taps meanwhile.
     */
    fun imprimirPrecuenta() {
        val estado = mesa ?: return
        val mesaId = estado.id
        if (estado.articulos.isEmpty() || imprimiendoPrecuenta) return
        imprimiendoPrecuenta = true
        mensajeErrorAgregar = null
        mensajeInfo = null
        viewModelScope.launch { imprimirPrecuentaMesa(mesaId) }
    }

    val hayAlgoConfirmado: Boolean get() = mesa?.articulos?.any { it.confirmado } == true

    /**
     * Needs at least one confirmed row; entregando blocks repeated taps until marcarEntregadoMesa
     * resets it.
     */
    fun marcarEntregado() {
        val estado = mesa ?: return
        val mesaId = estado.id
        if (entregando || !hayAlgoConfirmado) return
        entregando = true
        mensajeErrorAgregar = null
        mensajeInfo = null
        viewModelScope.launch { marcarEntregadoMesa(mesaId) }
    }

    fun limpiarMensajeInfo() {
        mensajeInfo = null
    }

    /**
     * While writes are pending, a reload could swap optimistic rows for a server view fetched
     * mid-write, so it is only flagged; terminarMutacion replays it when the count reaches zero.
     */
    internal fun traerDeNuevoLaMesa() {
        if (mutacionesEnVuelo > 0) {
            quedoUnAvisoSinAtender = true
            return
        }
        val mesaId = mesa?.id ?: return
        viewModelScope.launch { recargarMesa(mesaId) }
    }

    /**
     * When the last write ends, a queued confirmation wins over a queued reload. mandarAPreparar
     * counts as a write itself, so the reload flag survives and runs after the confirmation
     * finishes.
     */
    private fun terminarMutacion() {
        mutacionesEnVuelo--
        if (mutacionesEnVuelo > 0) return
        when {
            confirmacionEsperando -> mandarAPreparar()
            quedoUnAvisoSinAtender -> {
                quedoUnAvisoSinAtender = false
                traerDeNuevoLaMesa()
            }
        }
    }

    val hayAlgoSinConfirmar: Boolean
        get() = mesa?.articulos?.any { !it.confirmado } == true

    /**
     * Sends now if no writes are pending, otherwise queues: adding an article and confirming right
     * away sends the confirmation only after the add's call finishes.
     */
    fun confirmarMesa() {
        if (confirmando || confirmacionEsperando) return
        if (!hayAlgoSinConfirmar) return
        confirmacionEsperando = true
        if (mutacionesEnVuelo == 0) mandarAPreparar()
    }

    /**
     * Counted as a write so table events during the confirmation are deferred; confirmando is
     * reset in finally even when the call fails.
     */
    private fun mandarAPreparar() {
        val mesaId = mesa?.id ?: return
        confirmacionEsperando = false
        confirmando = true
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                mesa = LobbyApi.confirmarMesa(mesaId)
            } catch (e: LobbyApi.ApiException) {
                mensajeErrorAgregar = e.message
            } finally {
                confirmando = false
                terminarMutacion()
            }
        }
    }

    /**
     * Shows a remembered copy of the table at once and shows the spinner only when there is none.
     * A fetch error appears only if nothing is on screen; otherwise the cached copy stays.
     */
    fun cargarMesa(mesaId: Int) {
        mensajeError = null
        MesasVistas.ultima(mesaId)?.let { mesa = it }
        cargando = mesa == null
        viewModelScope.launch {
            try {
                mesa = LobbyApi.obtenerMesa(mesaId)
            } catch (e: LobbyApi.ApiException) {
                if (mesa == null) mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    /**
     * Merges into an existing unconfirmed row without a comment for the same article, which may
     * itself be temporary. Otherwise it appends a row with the next negative id (-1, -2, ...).
     * Either way the total grows by precioVenta.
     */
    private fun aplicarAltaOptimista(
        mesaActual: MesaDetalle,
        articulo: ArticuloResumen,
    ): MesaDetalle {
        val existente = mesaActual.articulos
            .firstOrNull { it.articuloId == articulo.id && !it.confirmado && it.comentario == null }
        val nuevos = if (existente != null) {
            mesaActual.articulos.map {
                if (it.id == existente.id) it.copy(cantidad = it.cantidad + 1) else it
            }
        } else {
            mesaActual.articulos + ItemPedido(
                id = siguienteIdTemporal--,
                articuloId = articulo.id,
                nombre = articulo.nombre,
                precioUnitario = articulo.precioVenta,
                cantidad = 1.0,
                confirmado = false,
                comentario = null,
            )
        }
        return mesaActual.copy(
            articulos = nuevos,
            total = mesaActual.total + articulo.precioVenta,
        )
    }

    /**
     * Searches only with three or more trimmed characters.
     */
    fun alCambiarBusquedaArticulo(texto: String) {
        textoBusquedaArticulo = texto
        resultadosBusquedaArticulo = if (texto.trim().length < 3) {
            emptyList()
        } else {
            CatalogoArticulos.buscar(texto)
        }
    }

    fun cerrarResultadosBusqueda() {
        resultadosBusquedaArticulo = emptyList()
    }

    /**
     * Counted in altasEnVuelo, which decides whose response wins, and in mutacionesEnVuelo, which
     * defers confirmation and reloads.
     */
    fun agregarArticulo(articulo: ArticuloResumen) {
        val estado = mesa ?: return
        val mesaId = estado.id
        mesa = aplicarAltaOptimista(estado, articulo)
        textoBusquedaArticulo = ""
        cerrarResultadosBusqueda()
        mensajeErrorAgregar = null
        altasEnVuelo++
        mutacionesEnVuelo++

        // Las altas se envían de a una; solo la última respuesta reemplaza la mesa.
        alcanceAltas.launch {
            // The lock covers only the network call; runCatching keeps a failure from skipping the
            // counters below.
            val resultado = turnoAlta.withLock {
                runCatching {
                    LobbyApi.agregarArticulo(
                        mesaId = mesaId,
                        articuloId = articulo.id,
                        nombre = articulo.nombre,
                        precioUnitario = articulo.precioVenta,
                    )
                }
            }
            altasEnVuelo--
            terminarMutacion()
            // Read after this add's decrement. If A is tapped and then B, A's reply arrives while
            // B is still counted and is dropped; B's reply, sent after A's, then replaces mesa.
            val esLaUltima = altasEnVuelo == 0
            resultado.onSuccess { if (esLaUltima) mesa = it }
            resultado.exceptionOrNull()?.let { fallo ->
                manejarFalloDeAlta(fallo, mesaId, esLaUltima)
            }
        }
    }

    /**
     * Adds launched and not yet answered, including those waiting for turnoAlta.
     */
    private var altasEnVuelo = 0

    /**
     * Any failure sets a message, a generic one for errors that are not ApiException. With no
     * server reply the optimistic rows stay. Otherwise only the last pending add refetches the
     * table, replacing the optimistic rows with the server's view.
     */
    private suspend fun manejarFalloDeAlta(
        error: Throwable,
        mesaId: Int,
        esLaUltima: Boolean,
    ) {
        val api = error as? LobbyApi.ApiException
        mensajeErrorAgregar = api?.message ?: "Ocurrió un error inesperado."
        if (api?.sinRespuesta == true) return
        if (!esLaUltima) return
        runCatching { LobbyApi.obtenerMesa(mesaId) }.onSuccess { mesa = it }
    }

    /**
     * Shared by every instance and cancelled by no code here. Main.immediate keeps state writes on
     * the main thread, and SupervisorJob keeps one failed job from cancelling the others.
     */
    private companion object {
        // Alcance que sobrevive al ViewModel para que las altas y los cobros no se corten al salir.
        val alcanceAltas = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }
}
