package com.norrorix.app.feature.detalle_domicilio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.DomicilioDetalle
import com.norrorix.app.core.network.DomiciliosApi
import com.norrorix.app.core.network.EntregasEnVivo
import com.norrorix.app.core.network.ItemDomicilio
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.Persona
import com.norrorix.app.core.network.PersonasApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Estado y lógica del detalle de un domicilio: edición en un borrador local
 * que se guarda automáticamente al cambiar la cabecera o el carrito.
 */
class DetalleDomicilioViewModel : ViewModel() {

    var domicilioId by mutableStateOf<Int?>(null)
        private set
    var numero by mutableStateOf<Int?>(null)
        private set
    var borrador by mutableStateOf(BorradorDomicilio())
        private set
    var pagoDeLaCarta by mutableStateOf<PagoDeLaCarta?>(null)
        private set

    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        internal set
    var guardando by mutableStateOf(false)
        private set

    var textoBusquedaArticulo by mutableStateOf("")
        private set
    var resultadosBusquedaArticulo by mutableStateOf<List<ArticuloResumen>>(emptyList())
        private set

    private var jobDebounceCabecera: Job? = null
    private var version = 0

    /** Métodos de pago. Se cargan al entrar; mientras tanto se usa la lista
     *  por defecto sin bloquear la apertura. */
    private var metodosPago: List<MetodoPago> = MetodosPagoApi.METODOS_POR_DEFECTO
    /**
     * Payment methods load in the background; a failure keeps the default list so payment can
     * still open.
     */
    init {
        viewModelScope.launch {
            try { metodosPago = MetodosPagoApi.listar() }
            catch (e: Throwable) { /* se mantiene la lista por defecto */ }
        }
    }

    var resultadosBusquedaCliente by mutableStateOf<List<Persona>>(emptyList())
        private set

    var mostrandoResultadosCliente by mutableStateOf(false)
        private set

    /**
     * Temporary ids for items that have not been saved yet count down from -1 (-1, -2, ...), so
     * they never repeat within this screen.
     */
    private var siguienteIdTemporal = -1

    private val mutexGuardado = Mutex()

    var cobradoCallback: (() -> Unit)? = null

    fun cargar(idParam: Int) {
        mensajeError = null
        // Un id no positivo abre un domicilio nuevo en blanco.
        if (idParam <= 0) {
            domicilioId = null
            numero = null
            borrador = BorradorDomicilio()
            cargando = false
            return
        }
        cargando = true
        EntregasEnVivo.recargarEnSilencio()
        viewModelScope.launch {
            try {
                adoptarDetalle(DomiciliosApi.obtener(idParam), actualizarBorradorEntero = true)
            } catch (e: DomiciliosApi.ApiException) {
                mensajeError = e.message
            } finally {
                cargando = false
            }
        }
    }

    internal fun adoptarDetalle(detalle: DomicilioDetalle, actualizarBorradorEntero: Boolean) {
        domicilioId = detalle.id
        numero = detalle.numero
        // A blank payment method means there is no payment from the menu, and pagoDeLaCarta stays
        // null.
        pagoDeLaCarta = detalle.pagoMetodo.takeIf { it.isNotBlank() }
            ?.let { PagoDeLaCarta(it, detalle.pagoEfectivoRecibido) }
        if (actualizarBorradorEntero) {
            // Only a full load or a cancellation replaces the header fields. Otherwise, text the
            // operator is typing would be overwritten by server values.
            borrador = BorradorDomicilio(
                detalle.clienteNombre ?: "",
                detalle.telefono ?: "",
                detalle.direccion ?: "",
                detalle.domiciliario ?: "",
                Moneda.numeroPlano(Moneda.aDestino(detalle.tarifa)),
                detalle.articulos,
            )
        }
    }

    private fun mutarCabecera(nuevo: BorradorDomicilio) {
        borrador = nuevo
        // Each header keystroke cancels the pending save, so saving starts only after 700 ms
        // without header edits. Cart changes skip this wait and save at once.
        jobDebounceCabecera?.cancel()
        jobDebounceCabecera = alcanceDeFondo.launch {
            delay(700)
            dispararGuardado()
        }
    }

    fun actualizarCliente(v: String) {
        mutarCabecera(borrador.copy(clienteNombre = v))
        // The customer search starts at two non-space characters; anything shorter hides the
        // result list.
        if (v.trim().length >= 2) {
            mostrandoResultadosCliente = true
            resultadosBusquedaCliente = CatalogoClientes.buscar(v)
        } else {
            mostrandoResultadosCliente = false
            resultadosBusquedaCliente = emptyList()
        }
    }

    fun seleccionarCliente(persona: Persona) {
        mostrandoResultadosCliente = false
        resultadosBusquedaCliente = emptyList()
        // Auto-completa solo los campos vacíos: no pisa un teléfono o dirección
        // que el operador ya haya escrito a mano para este domicilio.
        mutarCabecera(borrador.copy(
            clienteNombre = persona.nombre,
            telefono      = borrador.telefono.ifBlank  { persona.telefono.orEmpty() },
            direccion     = borrador.direccion.ifBlank { persona.direccion.orEmpty() },
        ))
    }

    fun cerrarResultadosCliente() {
        mostrandoResultadosCliente = false
        resultadosBusquedaCliente  = emptyList()
    }

    fun actualizarTelefono(v: String) = mutarCabecera(borrador.copy(telefono = v))
    fun actualizarDireccion(v: String) = mutarCabecera(borrador.copy(direccion = v))
    fun actualizarDomiciliario(v: String) = mutarCabecera(borrador.copy(domiciliario = v))
    fun actualizarTarifa(v: String) =
        mutarCabecera(borrador.copy(tarifaTexto = Moneda.filtrarEntrada(v)))

    // Buscador de artículos: un artículo sin confirmar y sin comentario solo aumenta su cantidad.
    fun alCambiarBusquedaArticulo(texto: String) {
        textoBusquedaArticulo = texto
        resultadosBusquedaArticulo =
            if (texto.trim().length < 3) emptyList()
            else CatalogoArticulos.buscar(texto)
    }

    fun agregarArticulo(articulo: ArticuloResumen) {
        val articuloIdTexto = articulo.id.toString()
        // Only an unconfirmed item without a comment is merged. Confirmed items or items with a
        // note get a separate line, so kitchen orders and notes are kept apart.
        val candidato = borrador.articulos.firstOrNull {
            it.articuloId == articuloIdTexto && !it.confirmado && it.comentario.isNullOrBlank()
        }
        val nuevos = if (candidato != null) {
            borrador.articulos.map {
                if (it.id == candidato.id) it.copy(cantidad = it.cantidad + 1) else it
            }
        } else {
            borrador.articulos + ItemDomicilio(
                id = siguienteIdTemporal--, articuloId = articuloIdTexto,
                nombre = articulo.nombre, precioUnitario = articulo.precioVenta, cantidad = 1,
                confirmado = false, comentario = null,
            )
        }
        textoBusquedaArticulo = ""
        resultadosBusquedaArticulo = emptyList()
        mutarCarrito(borrador.copy(articulos = nuevos))
    }

    fun cambiarCantidad(item: ItemDomicilio, delta: Int) {
        if (item.confirmado) return
        val actual = borrador.articulos.firstOrNull { it.id == item.id } ?: return
        val nueva = actual.cantidad + delta
        // A quantity that reaches zero or below removes the item; for example, quantity 1 with
        // delta -1 drops the line.
        val nuevos = if (nueva <= 0) borrador.articulos.filter { it.id != item.id }
        else borrador.articulos.map { if (it.id == item.id) it.copy(cantidad = nueva) else it }
        mutarCarrito(borrador.copy(articulos = nuevos))
    }

    fun guardarComentario(item: ItemDomicilio, texto: String) {
        if (item.confirmado) return
        val limpio = texto.trim()
        // Compares the trimmed text with the current comment, where null counts as empty, so an
        // unchanged comment does not trigger a save.
        if (limpio == (item.comentario ?: "")) return
        mutarCarrito(borrador.copy(articulos = borrador.articulos.map {
            // A blank comment is stored as null, which lets agregarArticulo merge into this item
            // again.
            if (it.id == item.id) it.copy(comentario = limpio.ifBlank { null }) else it
        }))
    }

    /** Fija un precio especial al ítem. */
    fun fijarPrecio(item: ItemDomicilio, precioBase: Double) {
        if (item.confirmado) return
        val actual = borrador.articulos.firstOrNull { it.id == item.id } ?: return
        // Skips the save when the item already has this exact special price.
        if (precioBase == actual.precioUnitario && actual.precioEspecial) return // ya tenía justo ese precio
        mutarCarrito(borrador.copy(articulos = borrador.articulos.map {
            if (it.id == item.id) it.copy(precioUnitario = precioBase, precioEspecial = true) else it
        }))
    }

    fun eliminarItem(item: ItemDomicilio) {
        // Items already sent to the kitchen cannot simply be removed from the cart. They are
        // cancelled on the server, and the returned detail replaces the whole draft.
        if (item.confirmado) {
            anular(item); return
        }
        mutarCarrito(borrador.copy(articulos = borrador.articulos.filter { it.id != item.id }))
    }

    /** Anula en el servidor un ítem ya confirmado: la anulación devuelve el
     *  detalle actualizado, que se adopta como borrador. */
    private fun anular(item: ItemDomicilio) {
        val id = domicilioId ?: return
        mensajeError = null
        viewModelScope.launch {
            try {
                adoptarDetalle(DomiciliosApi.anularArticulo(id, item.id, ""), actualizarBorradorEntero = true)
            } catch (e: DomiciliosApi.ApiException) { mensajeError = e.message }
        }
    }

    private fun mutarCarrito(nuevo: BorradorDomicilio) {
        borrador = nuevo
        dispararGuardado()
    }

    // ===== Persistencia =====

    private fun dispararGuardado() {
        // Empty carts and orders without a customer are never saved automatically, which keeps
        // half-filled orders off the server.
        if (borrador.articulos.isEmpty() || borrador.clienteNombre.isBlank()) { ++version; return }
        // Each automatic save takes a new number, so a save that finishes after a later one was
        // triggered can tell its server response is stale.
        val miVersion = ++version
        // Runs on the shared background scope, so an automatic save still completes after the
        // screen is closed.
        alcanceDeFondo.launch {
            // Automatic saves and the save in guardarYSalir go through this lock, so only one
            // create or replace request is in flight at a time. Without it, two creates could both
            // run while domicilioId is still null.
            mutexGuardado.withLock {
                guardando = true
                val detalle = persistirAhora()
                // A null detail means nothing was sent or the request failed; the id, number and
                // items are then left as they were.
                if (detalle != null) {
                    domicilioId = detalle.id
                    numero = detalle.numero
                    // Solo adopta los artículos del servidor si no hubo cambios posteriores.
                    if (version == miVersion) borrador = borrador.copy(articulos = detalle.articulos)
                }
                guardando = false
            }
        }
    }

    /** Si el nombre escrito es un cliente nuevo, lo guarda en la libreta; si ya
     *  existe y su teléfono o dirección cambiaron, los actualiza. Un fallo se
     *  ignora en silencio: el domicilio se guarda igual. */
    private suspend fun guardarOActualizarCliente() {
        val nombre = borrador.clienteNombre.trim()
        if (nombre.isEmpty()) return
        val telefono = borrador.telefono.trim().ifBlank { null }
        val direccion = borrador.direccion.trim().ifBlank { null }
        // The catalogue search can return partial matches; only an exact name match, ignoring
        // case, counts as the same customer.
        val existente = CatalogoClientes.buscar(nombre)
            .firstOrNull { it.nombre.equals(nombre, ignoreCase = true) }
        val huboCambio = try {
            when {
                existente == null -> PersonasApi.crear(nombre, telefono, direccion)
                // Compares with the trimmed values where blank becomes null, so spaces alone never
                // cause an update.
                existente.telefono != telefono || existente.direccion != direccion ->
                    PersonasApi.actualizar(existente.id, nombre, telefono, direccion)
                else -> null // ya estaba y no cambió nada, no hay nada que propagar al catálogo
            }
        } catch (_: Throwable) { null }
        // La ficha devuelta por el servidor reemplaza la del catálogo local.
        huboCambio?.let { CatalogoClientes.agregarOActualizar(it) }
    }

    /** Guarda el domicilio y vuelve a la lista. Un borrador sin cliente o sin
     *  artículos no se guarda. Espera a que termine cualquier guardado
     *  automático en curso para no solaparse con él. */
    fun guardarYSalir(onVolver: () -> Unit) {
        if (borrador.clienteNombre.trim().isEmpty()) {
            mensajeError = "No se puede guardar un domicilio sin cliente."
            return
        }
        if (borrador.articulos.isEmpty()) {
            mensajeError = "No se puede guardar un domicilio sin artículos."
            return
        }
        // Evita lanzar otro guardado mientras uno sigue en curso.
        if (guardando) return

        viewModelScope.launch {
            guardando = true
            mensajeError = null
            try {
                guardarOActualizarCliente()
                // Waits here for any automatic save in progress before saving the latest draft.
                val detalle = mutexGuardado.withLock { persistirAhora() }
                // persistirAhora devuelve null sin guardar si el borrador quedó
                // sin cliente o artículos; domicilioId != null significa que el
                // domicilio sí existe.
                if (detalle != null || (domicilioId != null && mensajeError == null)) onVolver()
            } catch (e: Exception) {
                mensajeError = e.message ?: "Ocurrió un error al guardar el domicilio."
            } finally {
                guardando = false
            }
        }
    }

    private suspend fun persistirAhora(): DomicilioDetalle? {
        // The snapshot fixes the data of this request, so edits made while the network call is
        // running are not mixed into it.
        val snap = borrador
        if (snap.articulos.isEmpty() || snap.clienteNombre.isBlank()) return null
        return try {
            // The first successful save creates the order and sets domicilioId (in
            // dispararGuardado); every later save replaces it by id.
            if (domicilioId == null) {
                DomiciliosApi.crear(
                    snap.clienteNombre.ifBlank { null },
                    snap.telefono.ifBlank { null },
                    snap.direccion.ifBlank { null },
                    snap.domiciliario.ifBlank { null },
                    snap.tarifa,
                    snap.articulos,
                )
            } else {
                DomiciliosApi.reemplazar(
                    domicilioId!!,
                    snap.clienteNombre.ifBlank { null },
                    snap.telefono.ifBlank { null },
                    snap.direccion.ifBlank { null },
                    snap.domiciliario.ifBlank { null },
                    snap.tarifa,
                    snap.articulos,
                )
            }
        } catch (e: DomiciliosApi.ApiException) {
            mensajeError = e.message
            null
        }
    }

    // ===== Confirmar pedido u orden (envia a cocina) =====
    var confirmando by mutableStateOf(false)
        private set

    /** Envía a cocina los artículos no confirmados. Antes guarda o actualiza
     *  el cliente en la libreta (ver [guardarOActualizarCliente]); un fallo
     *  ahí se ignora y no impide el envío. */
    fun confirmarPedido() {
        if (borrador.clienteNombre.isBlank()) {
            mensajeError = "No se puede enviar a cocina un domicilio sin cliente."
            return
        }
        if (borrador.articulos.all { it.confirmado } || confirmando) return
        confirmando = true
        mensajeError = null
        alcanceDeFondo.launch {
            try {
                guardarOActualizarCliente()
                // Under the save lock no automatic save swaps the items for the server's copies
                // (new ids) before the ones sent are marked.
                mutexGuardado.withLock {
                    // The pending list is taken before the request, and only these items are sent
                    // to the kitchen and marked confirmed.
                    val pendientes = borrador.articulos.filter { !it.confirmado }
                    DomiciliosApi.confirmarComandas(pendientes, borrador.clienteNombre.ifBlank { null }, domicilioId)
                    // Goes through mutarCarrito, so the confirmed state is saved to the server right
                    // away.
                    mutarCarrito(borrador.copy(articulos = borrador.articulos.map { if (pendientes.any { p -> p.id == it.id }) it.copy(confirmado = true) else it }))
                }
            } catch (e: DomiciliosApi.ApiException) {
                mensajeError = e.message
            } finally {
                confirmando = false
            }
        }
    }

    // ===== Eliminar domicilio =====
    var eliminando by mutableStateOf(false)
        internal set

    /** Elimina el domicilio. Si su entrega sigue asignada a un domiciliario,
     *  en vez de eliminar pide primero cancelar la entrega. */
    fun eliminarDomicilio(alTerminar: () -> Unit) {
        val id = domicilioId
        if (id == null) {
            alTerminar(); return   // domicilio sin guardar: no hay nada que borrar
        }
        if (eliminando) return
        val entrega = EntregasEnVivo.porDomicilio.value[id]
        // An order whose delivery is still assigned is not deleted; the screen is asked to offer
        // cancelling the delivery first.
        if (entrega?.estado == "asignada") {
            pidiendoCancelarPrimero = true
            return
        }
        eliminando = true
        mensajeError = null
        viewModelScope.launch {
            eliminarDomicilioRequest(id, alTerminar)
        }
    }

    var pidiendoCancelarPrimero by mutableStateOf(false)
        internal set

    /** Cierra el aviso y pide a EntregasEnVivo el motivo para cancelar la
     *  entrega de este domicilio. */
    fun cancelarDomiciliarioPrimero() {
        pidiendoCancelarPrimero = false
        val id = domicilioId ?: return
        // A missing number is passed as 0.
        EntregasEnVivo.pedirMotivo(id, numero ?: 0)
    }

    fun cerrarCancelarPrimero() { pidiendoCancelarPrimero = false }

    // ===== Catálogo de artículos =====
    val catalogoDisponible get() = CatalogoArticulos.estaCargado

    // Catálogo de clientes para el autocompletado del campo "cliente".
    val clientesDisponible get() = CatalogoClientes.estaCargado

    // ===== Cobro directo (factura/ticket) =====
    // Disponible mientras exista un domicilio ya guardado y no haya ítems
    // pendientes de enviar a cocina ni un guardado en curso.
    var estadoCobro by mutableStateOf<EstadoModalCobroDomicilio?>(null)
        private set

    /** true si hay algún artículo del borrador que todavía no se envió a
     *  cocina. Se calcula a partir del borrador, no se guarda. */
    val hayAlgoSinConfirmar get() = borrador.articulos.any { !it.confirmado }

    fun abrirCobro() {
        val id = domicilioId ?: return
        val numeroValor = numero ?: return
        // Sin artículos no se cobra.
        if (borrador.articulos.isEmpty()) return
        // Payment is only opened when the order is saved, has a number, has items, all of them
        // sent to the kitchen, and no save is running.
        if (hayAlgoSinConfirmar || guardando) return

        estadoCobro = EstadoModalCobroDomicilio(
            id,
            numeroValor,
            borrador.subtotal,
            borrador.tarifa,
            borrador.clienteNombre.trim().ifBlank { "Consumidor final" },
            metodosPago,
            pagoDeLaCarta,
        )
    }

    fun cerrarCobro() { estadoCobro = null }

    fun tocarBotonFactura(tipo: String) {
        estadoCobro?.tipoFacturaPendienteDeImprimir = tipo
    }

    /** Resuelve la pregunta de imprimir de la factura pendiente y envía el cobro. */
    fun resolverPreguntaImprimir(imprimir: Boolean) {
        val estado = estadoCobro ?: return
        val tipo = estado.tipoFacturaPendienteDeImprimir ?: return
        // Clears the pending invoice type before sending, so the print question is not asked twice
        // for the same invoice.
        estado.tipoFacturaPendienteDeImprimir = null
        enviarCobro(tipo, estado.montos().enBase(), imprimir)
    }

    private fun enviarCobro(tipo: String, montos: MontosCobroDomicilio, imprimir: Boolean) {
        val estado = estadoCobro ?: return
        // The modal is closed at once, and the local state object keeps the sending flag during
        // the request.
        estadoCobro = null
        estado.enviando = true
        mensajeError = null
        alcanceDeFondo.launch {
            enviarCobroRequest(estado, tipo, montos, imprimir)
        }
    }

    private companion object {
        // Alcance independiente del ViewModel: lo lanzado aquí no se cancela al cerrar la pantalla.
        val alcanceDeFondo = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

}
