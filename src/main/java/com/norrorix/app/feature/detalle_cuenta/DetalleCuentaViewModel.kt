package com.norrorix.app.feature.detalle_cuenta

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.core.network.CajaRapidaApi
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.ConfiguracionApi
import com.norrorix.app.core.network.ConfiguracionCobro
import com.norrorix.app.core.network.CuentaDetalle
import com.norrorix.app.core.network.EscuchaDeEventos
import com.norrorix.app.core.network.ItemPedido
import com.norrorix.app.core.network.MetodoPago
import com.norrorix.app.core.network.MetodosPagoApi
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.Persona
import com.norrorix.app.core.network.ResultadoCobroCuenta
import com.norrorix.app.feature.detalle_mesa.EstadoModalCobro
import com.norrorix.app.feature.detalle_mesa.MontosCobro
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

// Mínimo de caracteres para buscar (general y de clientes).
private const val LARGO_MINIMO_BUSQUEDA = 3
private const val LARGO_MINIMO_BUSQUEDA_CLIENTE = 2

// Reintentos al confirmar un cobro; la espera crece 2 s por intento, hasta 20 s.
private const val REINTENTOS_COBRO = 6
/**
 * Attempt 3 waits 6000 ms; from attempt 10 on it stays at 20000 ms.
 */
internal fun esperaReintentoMs(intento: Int): Long = minOf(20_000L, 2_000L * intento)

class DetalleCuentaViewModel : ViewModel() {

    /**
     * Altas y cobros corren en un alcance que NO se cancela cuando el VM muere.
     * Asi, si el cajero sale de la pantalla con el pedido todavia en el aire,
     * igual llega al backend. Se pierde la respuesta para actualizar la
     * pantalla, no el pedido.
     */
    private companion object {
        /**
         * SupervisorJob keeps one failed launch from cancelling the other altas and cobros in the
         * same scope. Main.immediate keeps the state writes on the main thread.
         */
        val alcanceAltas = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    var cuenta by mutableStateOf<CuentaDetalle?>(null)
        private set
    var cargando by mutableStateOf(true)
        private set
    var mensajeError by mutableStateOf<String?>(null)
        private set

    // ---- Buscador de articulos del catalogo ----

    var textoBusquedaArticulo by mutableStateOf("")
        private set
    var resultadosBusquedaArticulo by mutableStateOf<List<ArticuloResumen>>(emptyList())
        private set
    var mensajeErrorAgregar: String? by mutableStateOf(null)
        internal set

    // ---- Buscador de cliente ----

    var mostrandoBuscadorCliente by mutableStateOf(false)
        private set
    var textoBusquedaCliente by mutableStateOf("")
        private set
    var resultadosBusquedaCliente by mutableStateOf<List<Persona>>(emptyList())
        private set

    /** Serializa las altas contra el backend, una detras de otra. */
    private val turnoAlta = kotlinx.coroutines.sync.Mutex()

    private var metodosPago: List<MetodoPago> = MetodosPagoApi.METODOS_POR_DEFECTO
    private var configuracionCobro = ConfiguracionCobro(10.0, "preguntar")
    var imprimiendoPrecuenta by mutableStateOf(false)
        internal set
    var mensajeInfo: String? by mutableStateOf(null)
        internal set

    val clientesDisponible: Boolean get() = CatalogoClientes.estaCargado
    val catalogoDisponible: Boolean get() = CatalogoArticulos.estaCargado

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

    fun alCambiarBusquedaCliente(texto: String) {
        textoBusquedaCliente = texto
        // Fewer than 2 trimmed characters clear the results. The untrimmed text is what gets
        // searched.
        resultadosBusquedaCliente = if (texto.trim().length < 2) emptyList()
        else CatalogoClientes.buscar(texto)
    }

    fun seleccionarCliente(persona: Persona) {
        val actual = cuenta ?: return
        cerrarBuscadorCliente()
        // El nombre sale a la pantalla ya; el backend termina cuando termina.
        cuenta = actual.copy(clienteNombre = persona.nombre)
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                cuenta = CajaRapidaApi.asignarCliente(actual.id, persona.nombre)
            } catch (e: CajaRapidaApi.ApiException) {
                // With no response the assignment may have landed, so the optimistic name stays.
                // Only a real rejection restores the previous account.
                if (!e.sinRespuesta) {
                    cuenta = actual
                    mensajeErrorAgregar = e.message
                }
            } finally {
                terminarMutacion()
            }
        }
    }

    private var confirmacionEsperando = false

    private var mutacionesEnVuelo = 0
    private var quedoUnAvisoSinAtender = false

    internal fun traerDeNuevoLaCuenta() {
        // A re-fetch now would paint server data without the optimistic changes still in flight.
        // The notice is kept and replayed by terminarMutacion once the counter reaches zero.
        if (mutacionesEnVuelo > 0) {
            quedoUnAvisoSinAtender = true
            return
        }
        val id = cuenta?.id ?: return
        viewModelScope.launch {
            try { cuenta = CajaRapidaApi.obtenerCuenta(id) }
            catch (e: CajaRapidaApi.ApiException) {
                // Si no se pudo traer la cuenta, se sale de la pantalla.
                salioCallback?.invoke()
            }
        }
    }

    /**
     * Cierra una mutacion. Cuando ya no queda ninguna en vuelo, corre la
     * confirmacion que esperaba o el aviso que quedo sin atender.
     */
    private fun terminarMutacion() {
        // The counter drops first and nothing runs while other mutations remain. A waiting
        // confirmation wins over a pending notice. mandarAPreparar counts itself as a mutation, so
        // the notice stays set and is handled when the confirmation ends.
        if (--mutacionesEnVuelo > 0) return
        if (confirmacionEsperando) {
            mandarAPreparar()
            return
        }
        if (quedoUnAvisoSinAtender) {
            quedoUnAvisoSinAtender = false
            traerDeNuevoLaCuenta()
        }
    }

    init {
        // El feed avisa cambios de cuentas; ante un aviso de ESTA cuenta,
        // la pantalla pide la cuenta entera otra vez.
        viewModelScope.launch {
            EscuchaDeEventos.cuentas.collect(AvisoCuentasCollector(this@DetalleCuentaViewModel))
        }
        // Catalogo de pagos para el modal; si falla, quedan los de por defecto.
        viewModelScope.launch {
            // Any failure keeps METODOS_POR_DEFECTO.
            runCatching { MetodosPagoApi.listar() }.onSuccess { metodosPago = it }
        }
        viewModelScope.launch {
            // Any failure keeps the initial configuration, whose "preguntar" ends in the
            // ask-to-print branch.
            runCatching { ConfiguracionApi.obtenerParaCobro() }
                .onSuccess { configuracionCobro = it }
        }
    }

    fun cargarCuenta(cuentaId: Int) {
        mensajeError = null
        // Si ya hay una pintada, el traer de nuevo corre silencioso: la
        // pantalla no se oscurece con el spinner de "cargando".
        cargando = cuenta == null
        viewModelScope.launch {
            try { cuenta = CajaRapidaApi.obtenerCuenta(cuentaId) }
            catch (e: CajaRapidaApi.ApiException) {
                if (cuenta == null) mensajeError = e.message
                // Si ya habia una pintada, un traer de nuevo fallido se
                // traga en silencio y la cuenta sigue en pantalla.
            }
            finally { cargando = false }
        }
    }

    fun limpiarMensajeInfo() { mensajeInfo = null }

    /** Manda a imprimir la pre-cuenta de una cuenta con articulos. */
    fun imprimirPrecuenta() {
        val actual = cuenta ?: return
        // This keeps a second tap from sending another print while one is running, and an empty
        // account prints nothing.
        if (imprimiendoPrecuenta || actual.articulos.isEmpty()) return
        imprimiendoPrecuenta = true
        mensajeErrorAgregar = null
        mensajeInfo = null
        viewModelScope.launch { imprimirPrecuenta(actual.id) }
    }

    // ---- Confirmar cuenta (mandar a preparar) ----

    var confirmando by mutableStateOf(false)
        private set

    /** ¿Hay al menos un articulo todavia sin mandar a preparar? */
    val hayAlgoSinConfirmar: Boolean
        get() = cuenta?.articulos?.any { !it.confirmado } ?: false

    fun confirmarCuenta() {
        // A confirmation already running or waiting is not queued twice.
        if (confirmando || confirmacionEsperando) return
        if (!hayAlgoSinConfirmar) return

        // Si hay mutaciones en vuelo, la confirmacion espera a que terminen.
        confirmacionEsperando = true
        // Otherwise terminarMutacion sends it when the last mutation in flight ends.
        if (mutacionesEnVuelo == 0) mandarAPreparar()
    }

    private fun mandarAPreparar() {
        val actual = cuenta ?: return
        val cuentaId = actual.id
        // The flag is cleared before counting this mutation, so its own terminarMutacion does not
        // send the confirmation again.
        confirmacionEsperando = false
        confirmando = true
        mensajeErrorAgregar = null
        // The confirmation counts as a mutation, so feed notices that arrive meanwhile wait for
        // it.
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                cuenta = CajaRapidaApi.confirmarCuenta(cuentaId)
            } catch (e: CajaRapidaApi.ApiException) {
                mensajeErrorAgregar = e.message
            } finally {
                confirmando = false
                terminarMutacion()
            }
        }
    }

    fun alCambiarBusquedaArticulo(texto: String) {
        textoBusquedaArticulo = texto
        // No se busca con menos de 3 letras.
        resultadosBusquedaArticulo = if (texto.trim().length < 3) emptyList()
        else CatalogoArticulos.buscar(texto)
    }

    fun cerrarResultadosBusqueda() { resultadosBusquedaArticulo = emptyList() }

    /**
     * Registra un pedido nuevo.
     *
     * Alta optimista: la linea entra a la pantalla en el mismo toque y la caja
     * queda lista para el siguiente articulo. [turnoAlta] serializa las altas
     * contra el backend.
     */
    fun agregarArticulo(articulo: ArticuloResumen) {
        val cuentaId = cuenta?.id ?: return
        cuenta = aplicarAltaOptimista(cuenta ?: return, articulo)
        textoBusquedaArticulo = ""
        cerrarResultadosBusqueda()
        mensajeErrorAgregar = null
        // Every alta counts in both counters: altasEnVuelo picks which response is painted,
        // mutacionesEnVuelo holds back confirmations and re-fetches.
        altasEnVuelo++
        mutacionesEnVuelo++

        alcanceAltas.launch {
            // El turno espera al anterior y no le importa si fallo.
            val intento = turnoAlta.withLock {
                // runCatching keeps a failure inside the lock's block, so withLock releases the
                // turn and the next alta runs anyway.
                runCatching { CajaRapidaApi.agregarArticulo(cuentaId, articulo.id) }
            }
            altasEnVuelo--
            terminarMutacion()
            // This is read after the decrement, so it is true only when no later alta is queued or
            // running behind this one.
            val envioElUltimo = altasEnVuelo == 0

            intento.onSuccess { fresca ->
                // Solo la respuesta de la ultima alta en vuelo se pinta.
                if (envioElUltimo) {
                    // An earlier response would lack lines added optimistically after it, so only
                    // the last one replaces the screen.
                    cuenta = fresca
                }
            }
            intento.onFailure { manejarFalloDeAlta(it, cuentaId, envioElUltimo) }
        }
    }

    /**
     * Pone la linea en la pantalla este mismo toque. El total es provisorio
     * hasta que llegue la respuesta del backend.
     */
    private fun aplicarAltaOptimista(
        actual: CuentaDetalle,
        articulo: ArticuloResumen,
    ): CuentaDetalle {
        val repetido = actual.articulos.firstOrNull {
            // A line is reused only if it is the same article, not confirmed and has no comment.
            // Two taps on the same article give one line with cantidad 2.
            it.articuloId == articulo.id && !it.confirmado && it.comentario == null
        }
        val pedidos = if (repetido != null) {
            // Ya hay una linea igual sin confirmar ni comentario: se le suma una unidad.
            actual.articulos.map {
                if (it.id == repetido.id) it.copy(cantidad = it.cantidad + 1) else it
            }
        } else {
            // The postfix decrement gives -1 to the first temporary line and -2 to the next, so
            // lines in flight never share an id.
            actual.articulos + ItemPedido(
                id = siguienteIdTemporal--,
                articuloId = articulo.id,
                nombre = articulo.nombre,
                precioUnitario = articulo.precioVenta,
                cantidad = 1.0,
                confirmado = false,
                comentario = null,
            )
        }
        return actual.copy(
            articulos = pedidos,
            // Un toque del catalogo = una unidad = un precio de venta.
            total = actual.total + articulo.precioVenta,
        )
    }

    /**
     * Muestra el error del alta. Si hubo respuesta y es la ultima alta en
     * vuelo, vuelve a traer la cuenta entera.
     */
    private suspend fun manejarFalloDeAlta(error: Throwable, cuentaId: Int, esElUltimo: Boolean) {
        val mensaje = (error as? CajaRapidaApi.ApiException)?.message ?: "Ocurrió un error inesperado."
        mensajeErrorAgregar = mensaje

        val api = error as? CajaRapidaApi.ApiException
        // With no response the alta may have landed, so the optimistic line stays and nothing is
        // re-fetched.
        if (api != null && api.sinRespuesta) return

        // Solo la ultima del grupo vuelve a traer la cuenta.
        if (!esElUltimo) return
        runCatching { CajaRapidaApi.obtenerCuenta(cuentaId) }.onSuccess { cuenta = it }
    }

    /**
     * IDs temporales para las lineas que todavia no llegaron del servidor.
     * Negativos para no chocar con ningun id real. Corre para abajo para no
     * repetir varias en vuelo al mismo tiempo.
     */
    private var siguienteIdTemporal = -1

    /** Altas encoladas que todavia no vuelven. */
    private var altasEnVuelo = 0

    /** Cambia la cantidad de una linea en `delta` unidades, primero en pantalla. */
    fun cambiarCantidad(item: ItemPedido, delta: Int) {
        // A temporary id does not exist in the backend yet, so the change is ignored until the
        // real line arrives.
        if (esTemporal(item)) return
        val actual = cuenta ?: return
        val linea = actual.articulos.firstOrNull { it.id == item.id } ?: return
        // A fractional quantity is truncated. For example, 2.5 with delta +1 gives 3, and that 3
        // goes to the backend.
        val nuevaCantidad = linea.cantidad.toInt() + delta

        // Se mueve la pantalla primero.
        cuenta = aplicarCambioCantidad(actual, linea, nuevaCantidad)
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                cuenta = CajaRapidaApi.actualizarCantidad(actual.id, item.id, nuevaCantidad)
            } catch (e: CajaRapidaApi.ApiException) {
                // Sin respuesta no se sabe si llego: se deja el cambio optimista.
                if (!e.sinRespuesta) {
                    // With a response the change was rejected, so the screen goes back to the
                    // account from before the tap.
                    cuenta = actual
                    mensajeErrorAgregar = e.message
                }
            } finally { terminarMutacion() }
        }
    }

    /** Espejo optimista del cambio de cantidad. En 0 o menos, se borra la linea. */
    private fun aplicarCambioCantidad(
        actual: CuentaDetalle,
        linea: ItemPedido,
        nuevaCantidad: Int,
    ): CuentaDetalle {
        // The difference uses the old Double quantity. For example, price 10 going from 2.0 to 3
        // gives +10, and going from 1.0 to 0 gives -10 and removes the line.
        val diferencia = linea.precioUnitario * (nuevaCantidad - linea.cantidad)
        val pedidos = if (nuevaCantidad <= 0) {
            actual.articulos.filterNot { it.id == linea.id }
        } else {
            actual.articulos.map {
                if (it.id == linea.id) it.copy(cantidad = nuevaCantidad.toDouble()) else it
            }
        }
        return actual.copy(articulos = pedidos, total = actual.total + diferencia)
    }

    /** Una linea sin confirmar se borra; una confirmada se anula. */
    fun eliminarItem(item: ItemPedido) {
        // Una temporal todavia no existe en el backend: no hay nada que borrar.
        if (esTemporal(item)) return
        // A confirmed line is voided through anular and never optimistically removed.
        if (item.confirmado) { anular(item); return }
        val actual = cuenta ?: return
        cuenta = actual.copy(
            articulos = actual.articulos.filterNot { it.id == item.id },
            total = actual.total - item.precioUnitario * item.cantidad,
        )
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try { cuenta = CajaRapidaApi.eliminarArticulo(actual.id, item.id) }
            catch (e: CajaRapidaApi.ApiException) {
                if (!e.sinRespuesta) {
                    cuenta = actual
                    mensajeErrorAgregar = e.message
                }
            } finally { terminarMutacion() }
        }
    }

    /**
     * Guarda o limpia el comentario de una linea sin confirmar. Con
     * `soloUnaUnidad`, separa una unidad de la linea con ese comentario.
     */
    fun guardarComentario(item: ItemPedido, texto: String, soloUnaUnidad: Boolean) {
        if (esTemporal(item) || item.confirmado) return
        val actual = cuenta ?: return
        val cuentaId = actual.id
        val nuevo = texto.trim()
        // A null comment counts as empty, so clearing a line with no comment, or resending the
        // same trimmed text, does nothing.
        if (nuevo == (item.comentario ?: "")) return

        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try {
                cuenta = if (soloUnaUnidad) {
                    CajaRapidaApi.separarUnidadConComentario(cuentaId, item.id, nuevo)
                } else {
                    CajaRapidaApi.actualizarComentario(cuentaId, item.id, nuevo)
                }
            } catch (e: CajaRapidaApi.ApiException) {
                mensajeErrorAgregar = e.message
                if (!e.sinRespuesta) {
                    // No optimistic copy was applied here, so the account is fetched again instead
                    // of restored.
                    runCatching { CajaRapidaApi.obtenerCuenta(cuentaId) }.onSuccess { cuenta = it }
                }
            } finally { terminarMutacion() }
        }
    }

    /**
     * Precio especial: esta linea se va a cobrar por `precioBase` aunque su
     * articulo tenga otro precio.
     */
    fun fijarPrecio(item: ItemPedido, precioBase: Double) {
        if (esTemporal(item) || item.confirmado) return
        val actual = cuenta ?: return
        val cuentaId = actual.id
        // The same price still goes through when the line is not yet marked special, so it becomes
        // special.
        if (precioBase == item.precioUnitario && item.precioEspecial) return

        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try { cuenta = CajaRapidaApi.fijarPrecio(cuentaId, item.id, precioBase) }
            catch (e: CajaRapidaApi.ApiException) {
                mensajeErrorAgregar = e.message
                // Con respuesta, se vuelve a traer la cuenta del backend.
                if (!e.sinRespuesta) {
                    runCatching { CajaRapidaApi.obtenerCuenta(cuentaId) }.onSuccess { cuenta = it }
                }
            } finally { terminarMutacion() }
        }
    }

    private fun anular(item: ItemPedido) {
        val actual = cuenta ?: return
        val cuentaId = actual.id
        mensajeErrorAgregar = null
        mutacionesEnVuelo++
        viewModelScope.launch {
            try { cuenta = CajaRapidaApi.anularArticulo(cuentaId, item.id, motivo = "") }
            catch (e: CajaRapidaApi.ApiException) { mensajeErrorAgregar = e.message }
            finally { terminarMutacion() }
        }
    }

    /** Una linea recien hecha vive afuera hasta que vuelva el id de verdad. */
    fun esTemporal(item: ItemPedido): Boolean = item.id < 0

    /** ¿Hay al menos un articulo ya mandado a preparar? */
    val tieneArticulosConfirmados: Boolean
        get() = cuenta?.articulos?.any { it.confirmado } ?: false

    var eliminando by mutableStateOf(false)
        internal set

    fun eliminarCuenta(onDone: () -> Unit) {
        val actual = cuenta ?: return
        val cuentaId = actual.id
        if (eliminando) return
        // Una cuenta con articulos confirmados no se elimina.
        if (tieneArticulosConfirmados) return
        eliminando = true
        viewModelScope.launch {
            try {
                CajaRapidaApi.eliminarCuenta(cuentaId)
                // onDone runs only after the backend deletes the account.
                onDone()
            }
            catch (e: CajaRapidaApi.ApiException) {
                mensajeErrorAgregar = e.message
            }
            finally { eliminando = false }
        }
    }

    // ---- Cobro de la cuenta ----

    /** null = modal cerrado. */
    var estadoCobro by mutableStateOf<EstadoModalCobro?>(null)
        private set

    fun abrirCobro() {
        val actual = cuenta ?: return
        // Solo se cobra una cuenta con articulos y todos confirmados.
        if (actual.articulos.isEmpty() || actual.articulos.any { !it.confirmado }) return

        // A blank name falls back to the same label tocarBotonFactura compares against, ignoring
        // case.
        val clienteNombre = actual.clienteNombre?.takeIf { it.isNotBlank() } ?: "Consumidor final"
        val estado = EstadoModalCobro(
            actual.id,
            actual.referencia,
            actual.total,
            clienteNombre,
            0.0,
            metodosPago,
            0.0,
        )
        estadoCobro = estado
        viewModelScope.launch {
            // Completa el modal con los datos del cliente.
            cargarSaldoFavor(clienteNombre, estado)
        }
    }

    fun cerrarCobro() { estadoCobro = null }

    /**
     * Segun la configuracion de cobro, cobra imprimiendo, cobra sin imprimir
     * o deja pendiente la pregunta de si imprimir.
     */
    fun tocarBotonFactura(tipo: String) {
        val estado = estadoCobro ?: return
        val montos = estado.montos()
        val esConsf = estado.clienteNombre.trim().equals("Consumidor final", ignoreCase = true)
        val sinPermisoCredito = !esConsf && !Permisos.tieneModulo("cuentas_por_cobrar")
        val paraCredito = montos.faltaCobrar
        // Si falta cobrar, el saldo va a credito: hace falta un cliente con permiso.
        if ((esConsf || sinPermisoCredito) && paraCredito) return
        when (configuracionCobro.manejoDocumentos) {
            "siempre" -> enviarCobro(tipo, montos.enBase(), imprimir = true)
            "nunca" -> enviarCobro(tipo, montos.enBase(), imprimir = false)
            else -> estado.tipoFacturaPendienteDeImprimir = tipo
        }
    }

    fun resolverPreguntaImprimir(imprimir: Boolean) {
        val estado = estadoCobro ?: return
        val tipo = estado.tipoFacturaPendienteDeImprimir ?: return
        // The pending type is cleared before sending, so a second answer returns early above.
        estado.tipoFacturaPendienteDeImprimir = null
        enviarCobro(tipo, estado.montos().enBase(), imprimir)
    }

    /**
     * `subtotalBase` es el subtotal que se vio al abrir el modal; va al
     * backend como subtotal esperado.
     */
    private fun enviarCobro(
        tipo: String,
        montos: MontosCobro,
        imprimir: Boolean,
    ) {
        val estado = estadoCobro ?: return
        val actual = cuenta ?: return
        val cuentaId = estado.id   // id real, nunca la referencia
        // El modal se cierra y el cobro corre en segundo plano.
        estadoCobro = null
        mensajeErrorAgregar = null
        // Alcance propio: el cobro sigue aunque se salga de la pantalla.
        alcanceAltas.launch {
            // actual is passed along so the modal can be rebuilt if the backend rejects the cobro.
            intentarCobro(cuentaId, tipo, montos, imprimir, estado.subtotalBase, actual)
        }
    }

    /**
     * Intenta el cobro. Si no hubo respuesta, reintenta con una espera entre
     * intentos, hasta 6 intentos en total; despues, avisa.
     */
    private suspend fun intentarCobro(
        cuentaId: Int,
        tipo: String,
        montos: MontosCobro,
        imprimir: Boolean,
        subtotalEsperado: Double,
        actual: CuentaDetalle,
        intento: Int = 1,
        huboCorte: Boolean = false,
    ) {
        try {
            when (
                val r = CajaRapidaApi.cobrarCuenta(
                    cuentaId, tipo, montos.pagos, montos.propina,
                    montos.propinaMetodo, montos.descuento, subtotalEsperado,
                    imprimir,
                )
            ) {
                is ResultadoCobroCuenta.Cobrado -> {
                    // Cobrada: se sale de la cuenta.
                    salioCallback?.invoke()
                }
                is ResultadoCobroCuenta.CuentaDesactualizada -> {
                    // La cuenta cambio mientras se miraba el modal: se pinta
                    // la actual junto con el mensaje.
                    cuenta = r.cuentaActual
                    mensajeErrorAgregar = r.mensaje
                }
            }
        } catch (e: CajaRapidaApi.ApiException) {
            // Sin respuesta no se sabe si el cobro llego: se reintenta.
            if (e.sinRespuesta) {
                // intento starts at 1, so this allows 6 calls and 5 waits before giving up.
                if (intento >= 6) {
                    mensajeErrorAgregar =
                        "No se pudo confirmar el cobro. Revise el reporte de ventas antes de reintentar."
                    return
                }
                delay(esperaReintentoMs(intento))
                // This retries recursively with huboCorte set. The depth never exceeds 6 calls.
                intentarCobro(cuentaId, tipo, montos, imprimir, subtotalEsperado, actual, intento + 1, true)
                return
            }
            if (e.codigo == "cuenta_no_existe") {
                // Otro cajero ya cobró o eliminó esta cuenta; no reabrir el modal.
                if (!huboCorte) {
                    mensajeErrorAgregar = "Esta cuenta ya fue cobrada o eliminada desde otro lugar."
                }
                salioCallback?.invoke()
            } else {
                // Con respuesta: se reabre el modal desde la cuenta local
                // y se muestra el mensaje real.
                estadoCobro = EstadoModalCobro(
                    actual.id, actual.referencia, actual.total,
                    actual.clienteNombre?.takeIf { it.isNotBlank() }
                        ?: "Consumidor final",
                    0.0, metodosPago, 0.0,
                )
                mensajeErrorAgregar = e.message
            }
        }
    }

    /** Se llama cuando la pantalla debe salir de la cuenta. */
    var salioCallback: (() -> Unit)? = null
}
