/*
 * Stand-in for the app's own HTTP server (the NorroRix backend), for the tests and the start
 * command. It runs in the same JVM on 127.0.0.1 and a free port, keeps everything in memory,
 * and is seeded with a plain demo business ("Restaurante Demo"). Every answer is computed from
 * that state. Paths, fields and the envelope follow shared/server-api.md; each area adds
 * its endpoints from its own file beside this one (Servidor<Area>.kt) through [rutasDeAreas].
 */
package com.norrorix.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.Normalizer
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ServidorNorrorix {

    internal const val COOKIE_SESION = "sesion"

    /** Zona del negocio de demostración, para las fechas con desfase. */
    internal val ZONA: ZoneId = ZoneId.of("America/Bogota")
    internal val FORMATO_FECHA_HORA: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

    /** Lo que espera una ventana del stream de eventos sin novedades (menos que los 40 s del cliente). */
    @Volatile
    var esperaEventosMs: Long = 20_000

    // --- Arranque y parada -------------------------------------------------------------------

    internal var servidor: HttpServer? = null
    internal var hilos: ExecutorService? = null

    /** 0 hasta el primer arranque; luego se conserva, porque la app lee la dirección una sola vez. */
    internal var puerto: Int = 0

    /**
     * Arranca el servidor una vez por JVM (las llamadas siguientes no hacen nada), siembra el
     * negocio de demostración si aún no lo estaba, fija la propiedad `norrorix.base_url` y
     * devuelve esa dirección. Tras [detener] vuelve a escuchar en el mismo puerto, con el estado
     * que tenía.
     */
    @Synchronized
    fun iniciar(): String {
        if (servidor == null) {
            val pool = Executors.newCachedThreadPool { tarea ->
                Thread(tarea, "servidor-norrorix").apply { isDaemon = true }
            }
            // The JDK's dispatcher thread inherits the daemon flag of the thread that starts it, so
            // it is started from a daemon thread: the server never keeps the JVM alive.
            var creado: HttpServer? = null
            var fallo: Throwable? = null
            val arranque = Thread {
                try {
                    val srv = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0)
                    srv.executor = pool
                    srv.createContext("/") { intercambio -> atender(intercambio) }
                    srv.start()
                    creado = srv
                } catch (e: Throwable) {
                    fallo = e
                }
            }
            arranque.isDaemon = true
            arranque.start()
            arranque.join()
            fallo?.let { pool.shutdownNow(); throw IllegalStateException("No se pudo abrir el puerto $puerto", it) }
            servidor = creado
            hilos = pool
            puerto = creado!!.address.port
        }
        candado.withLock {
            if (datosSembrados == null) datosSembrados = Datos()
        }
        val url = "http://127.0.0.1:$puerto"
        System.setProperty("norrorix.base_url", url)
        return url
    }

    /** Vuelve al estado fresco de demostración: sesiones, eventos, tokens y datos. */
    fun reiniciar() {
        candado.withLock {
            datosSembrados = Datos()
            hayNovedad.signalAll()
        }
    }

    /** Detiene el servidor (prueba de "servidor caído"). [iniciar] lo levanta otra vez en el mismo puerto. */
    @Synchronized
    fun detener() {
        val srv = servidor ?: return
        servidor = null
        candado.withLock {
            generacion++
            hayNovedad.signalAll()
        }
        srv.stop(0)
        hilos?.shutdownNow()
        hilos = null
    }

    // --- Lectura para las pruebas ------------------------------------------------------------

    /** Sesiones completas (no cuenta los ingresos que esperan el segundo factor). */
    fun sesionesAbiertas(): Int = candado.withLock { datos.sesiones.values.count { !it.pendiente2fa } }

    /** Opens a cash shift, as a cashier would before selling (tests whose job needs one). */
    fun abrirTurno(usuario: String = "admin", saldoInicial: Double = 100000.0): Int = candado.withLock {
        val turno = TurnoCaja(datos.siguienteId("turno"), marcaDeTiempo(), usuario, saldoInicial)
        datos.turnos += turno
        turno.id
    }

    /** Tokens de notificaciones registrados con /api/push/subscribe. */
    fun tokensPush(): List<String> = candado.withLock { datos.tokensPush.keys.toList() }

    // --- Estado en memoria -------------------------------------------------------------------

    /** Todo el estado pasa por este candado; el long-poll de eventos espera en [hayNovedad]. */
    internal val candado = ReentrantLock()
    internal val hayNovedad = candado.newCondition()

    /** Cambia con [detener], para soltar los long-poll que estaban esperando. */
    internal var generacion = 0

    internal var datosSembrados: Datos? = null
    internal val datos: Datos
        get() = datosSembrados ?: Datos().also { datosSembrados = it }

    /**
     * The event ids keep growing across [reiniciar]: a client that still holds an old cursor must
     * not skip the events of the new state.
     */
    internal var ultimoEventoId = 0L

    internal class Negocio(
        val id: Int,
        var nombre: String,
        var contacto: String,
        var plan: String,
        var licenciaFin: LocalDate,
        val modulos: List<String>,
    )

    internal class Usuario(
        val id: Int,
        val username: String,
        val password: String,
        val nombre: String,
        val email: String,
        var rol: String,
        val esSuperadmin: Boolean,
        val tenantId: Int?,
        var eventos: List<String>,
        val codigo2fa: String? = null,
        val areaTrabajo: String? = null,
        var activo: Boolean = true,
    )

    internal class Sesion(val token: String, val username: String, var pendiente2fa: Boolean, var tenantId: Int?)

    internal class Articulo(
        val id: Int,
        var nombre: String,
        var categoria: String,
        var precioVenta: Double,
        var costo: Double,
        var esProducto: Boolean = true,
        var esBase: Boolean = false,
        var esElaborado: Boolean = false,
        var esInsumo: Boolean = false,
        var unidad: String = "UND",
        var referencia: String = "",
        var cantidadPorUnidad: Double = 1.0,
        var mermaPct: Double = 0.0,
        var existencia: Double = 0.0,
        var existenciaMinima: Double = 0.0,
        var serviceArea: String = "cocina",
        var impuestoTipo: String = "no",
        var activo: Boolean = true,
        var espreparado: Boolean = false,
        var rendimientoPorciones: Double = 1.0,
        var tiempoPreparacionMin: Double = 0.0,
        var equipoPreparacion: String = "",
        var modoPreparacion: String = "",
        var mostrarEnCarta: Boolean = true,
        var descripcionCarta: String = "",
        var ordenCarta: Double = 0.0,
        var urlimagen: String = "",
        var tieneReceta: Boolean = false,
        var recetaSeleccionMultiple: Boolean = true,
    ) {
        /** Lo que el catálogo del punto de venta muestra: productos activos. */
        val vendible: Boolean get() = activo && esProducto
    }

    internal class Piso(val id: Int, var nombre: String, var orden: Int)

    internal class ItemPedido(
        val id: Int,
        val articuloId: Int,
        var nombre: String,
        var precioUnitario: Double,
        var cantidad: Double,
        var confirmado: Boolean = false,
        var comentario: String? = null,
        var precioEspecial: Boolean = false,
    )

    internal class Mesa(
        val id: Int,
        var pisoId: Int,
        var numero: Int,
        var capacidad: Int,
        var posX: Double,
        var posY: Double,
        var ancho: Double = 16.0,
        var alto: Double = 14.0,
        var forma: String = "cuadrada",
        var clienteNombre: String? = null,
        val articulos: MutableList<ItemPedido> = mutableListOf(),
    ) {
        val articulosTotal: Int get() = articulos.sumOf { it.cantidad }.toInt()
        val total: Double get() = articulos.sumOf { it.precioUnitario * it.cantidad }
    }

    internal class Configuracion(
        var monedaBase: String = "COP",
        var monedaDestino: String = "COP",
        var tasaCambio: Double = 1.0,
        var decimales: Int? = null,
        var propinaSugeridaPct: Double = 10.0,
        var manejoDocumentos: String = "preguntar",
        var negocioNombre: String = "Restaurante Demo",
        var negocioNit: String = "900123456-7",
        var negocioPie: String = "Gracias por su visita. Propina voluntaria.",
        var bajoMinimoActivo: Boolean = true,
    )

    internal class MetodoPago(val id: Int, var nombre: String, val slug: String, var esEfectivo: Boolean, var activo: Boolean = true)

    internal class Persona(
        val id: Int,
        var nombre: String,
        var tipo: Int = 0,
        var tipoDocumento: String = "13",
        var nit: String = "",
        var nombreComercial: String = "",
        var direccion: String = "",
        var telefono: String = "",
        var email: String = "",
        var municipio: String = "Bogotá D.C.",
        var esCliente: Boolean = true,
        var esProveedor: Boolean = false,
        var credito: Boolean = false,
        var activo: Boolean = true,
        var fiscal: MutableSet<String> = mutableSetOf("esnoresponsable"),
    )

    internal class TurnoCaja(
        val id: Int,
        val abiertoEn: String,
        val abiertoPor: String,
        var saldoInicial: Double,
        var cerradoEn: String? = null,
    )

    internal class Evento(val id: Long, val tipo: String, val payload: JSONObject)

    /** Una línea vendida: lo que las ventas, los reportes y los movimientos de existencia leen. */
    internal class LineaVenta(
        val articuloId: Int?,
        val nombre: String,
        val cantidad: Double,
        val precioUnitario: Double,
        val costoUnitario: Double,
    ) {
        val subtotal: Double get() = cantidad * precioUnitario
    }

    internal class PagoVenta(val metodo: String, val monto: Double)

    /**
     * A sale: what a charge of a table, a counter account or a delivery makes (registrarVenta),
     * and what the sales, cash, article and receivable reports read.
     */
    internal class Venta(
        val id: Int,
        val origen: String,
        val creadoEn: String,
        val usuario: String?,
        val items: List<LineaVenta>,
        val pagos: List<PagoVenta>,
        val propina: Double = 0.0,
        val descuento: Double = 0.0,
        val mesaNumero: Int? = null,
        val clienteNombre: String? = null,
        val tipoFactura: String = "pos",
        val turnoId: Int? = null,
        var anulada: Boolean = false,
        var motivoAnulacion: String? = null,
        val domicilio: Double = 0.0,
    ) {
        val subtotal: Double get() = items.sumOf { it.subtotal }
        val total: Double get() = subtotal - descuento + domicilio

        /** Later payments of what the charge left unpaid (cuentas por cobrar). */
        val abonos = mutableListOf<PagoVenta>()
        val pagado: Double get() = pagos.sumOf { it.monto } + abonos.sumOf { it.monto }

        /** An underpaid charge leaves this much as a receivable. */
        val saldo: Double get() = (total - pagado).coerceAtLeast(0.0)
    }

    /** One line of a kitchen order: its state goes pendiente → preparacion → listo → entregado. */
    internal class ItemComanda(
        val id: Int,
        val producto: String,
        val cantidad: Double,
        val comentario: String?,
        val adicionales: List<String> = emptyList(),
        var estado: String = "pendiente",
        var listoEn: String = "",
        var entregadoEn: String = "",
    )

    /**
     * A kitchen order (comandas digitales), made when a table, counter account or delivery sends its
     * items to the kitchen (registrarComanda); the board reads and advances it.
     */
    internal class Comanda(
        val id: Int,
        val origen: String,
        val lugar: String,
        val creadoEn: String,
        val items: List<ItemComanda>,
        val mesaId: Int? = null,
        val mesaNumero: Int? = null,
        val cuentaId: Int? = null,
        val domicilioId: Int? = null,
        val clienteNombre: String? = null,
    ) {
        /** The least advanced state of its items. */
        val estado: String get() = items.minByOrNull { ESTADOS_COMANDA.indexOf(it.estado) }?.estado ?: "entregado"
    }

    /** A stock movement of one article (movimientos-articulos): a sale, a void, a purchase... */
    internal class Movimiento(
        val id: Int,
        val articuloId: Int,
        val cantidad: Double,
        val existenciaAntes: Double,
        val existenciaDespues: Double,
        val motivo: String,
        val usuario: String?,
        val creadoEn: String,
        val ventaId: Int? = null,
        val compraId: Int? = null,
        val devolucionCompraId: Int? = null,
    )

    /** The whole state; [reiniciar] builds a new one, which seeds the demo business. */
    internal class Datos {
        val negocio = Negocio(
            id = 1,
            nombre = "Restaurante Demo",
            contacto = "Ana Gómez",
            plan = "profesional",
            licenciaFin = LocalDate.now(ZONA).plusDays(30),
            modulos = MODULOS,
        )

        val usuarios = mutableListOf(
            Usuario(1, "admin", "admin123", "Ana Gómez", "admin@restaurante-demo.co", "admin", false, 1, EVENTOS_ADMIN),
            Usuario(
                2, "cajero", "cajero123", "Luis Pérez", "cajero@restaurante-demo.co", "cajero", false, 1,
                EVENTOS_CAJERO, codigo2fa = "246810",
            ),
            Usuario(3, "plataforma", "plataforma123", "Soporte NorroRix", "soporte@norrorix.com", "superadmin", true, null, emptyList()),
        )

        val sesiones = mutableMapOf<String, Sesion>()

        val articulos = mutableListOf(
            Articulo(1, "Limonada natural", "Bebidas", 6000.0, 1800.0, serviceArea = "bar", espreparado = true),
            Articulo(2, "Gaseosa 350 ml", "Bebidas", 4500.0, 2200.0, serviceArea = "bar", existencia = 48.0, existenciaMinima = 12.0),
            Articulo(3, "Café tinto", "Bebidas", 2500.0, 600.0, serviceArea = "bar", espreparado = true),
            Articulo(4, "Bandeja paisa", "Platos fuertes", 28000.0, 11500.0, espreparado = true, tiempoPreparacionMin = 20.0),
            Articulo(5, "Ajiaco santafereño", "Platos fuertes", 24000.0, 9000.0, espreparado = true, tiempoPreparacionMin = 15.0),
            Articulo(6, "Pechuga a la plancha", "Platos fuertes", 22000.0, 8500.0, espreparado = true, tiempoPreparacionMin = 18.0),
            Articulo(7, "Torta de chocolate", "Postres", 9000.0, 3500.0, existencia = 10.0, existenciaMinima = 3.0),
            Articulo(
                8, "Arroz blanco", "Insumos", 0.0, 4500.0, esProducto = false, esBase = true, esInsumo = true,
                unidad = "GR", cantidadPorUnidad = 1000.0, existencia = 25000.0, existenciaMinima = 5000.0, mostrarEnCarta = false,
            ),
            Articulo(
                9, "Pechuga de pollo", "Insumos", 0.0, 18000.0, esProducto = false, esBase = true, esInsumo = true,
                unidad = "GR", cantidadPorUnidad = 1000.0, existencia = 8000.0, existenciaMinima = 2000.0, mostrarEnCarta = false,
            ),
            Articulo(10, "Jugo de mora en agua", "Bebidas", 7000.0, 2000.0, serviceArea = "bar", activo = false, mostrarEnCarta = false),
        )

        val pisos = mutableListOf(Piso(1, "Salón principal", 1), Piso(2, "Terraza", 2))

        val mesas = mutableListOf(
            Mesa(1, 1, 1, 4, posX = 6.0, posY = 8.0),
            Mesa(2, 1, 2, 4, posX = 30.0, posY = 8.0),
            Mesa(3, 1, 3, 2, posX = 54.0, posY = 8.0, ancho = 12.0, alto = 12.0, forma = "redonda"),
            Mesa(4, 1, 4, 6, posX = 6.0, posY = 40.0, ancho = 28.0),
            Mesa(5, 2, 5, 4, posX = 6.0, posY = 8.0, forma = "redonda"),
            Mesa(6, 2, 6, 2, posX = 30.0, posY = 8.0, ancho = 12.0, alto = 12.0, forma = "redonda"),
            Mesa(7, 2, 7, 4, posX = 54.0, posY = 8.0, forma = "redonda"),
        )

        val configuracion = Configuracion()

        val metodosPago = mutableListOf(
            MetodoPago(1, "Efectivo", "efectivo", esEfectivo = true),
            MetodoPago(2, "Transferencia", "transferencia", esEfectivo = false),
            MetodoPago(3, "Tarjeta", "tarjeta", esEfectivo = false),
        )

        val personas = mutableListOf(
            Persona(1, "Consumidor final", nit = "222222222222"),
            Persona(
                2, "María Fernanda López", nit = "52123456", telefono = "3001234567",
                direccion = "Calle 45 # 12-30", email = "mafe.lopez@correo.co", credito = true,
            ),
            Persona(3, "Carlos Ramírez", nit = "80123456", telefono = "3109876543", direccion = "Carrera 7 # 60-15"),
            Persona(
                4, "Distribuidora La Cosecha S.A.S.", tipo = 1, tipoDocumento = "31", nit = "900456789-1",
                nombreComercial = "La Cosecha", direccion = "Avenida 68 # 13-40", telefono = "6014567890",
                email = "ventas@lacosecha.co", esCliente = false, esProveedor = true, credito = true,
                fiscal = mutableSetOf("escontribuyenteiva", "esautoretenedor"),
            ),
        )

        val turnos = mutableListOf<TurnoCaja>()

        val eventos = mutableListOf<Evento>()

        /** token → usuario que lo registró. */
        val tokensPush = linkedMapOf<String, String>()

        val ventas = mutableListOf<Venta>()

        val movimientos = mutableListOf<Movimiento>()

        val comandas = mutableListOf<Comanda>()

        val gastos = mutableListOf<GastoCaja>()

        /** The state of each area file (Servidor<Area>.kt), made fresh with each Datos: see [area]. */
        val areas = mutableMapOf<String, Any>()

        /** Siguiente id de cada tipo de registro ("venta", "movimiento", "item"...). */
        private val contadores = mutableMapOf<String, Int>()

        fun siguienteId(tipo: String, desde: Int = 1): Int {
            val id = contadores[tipo] ?: desde
            contadores[tipo] = id + 1
            return id
        }

        /** Base units the stock moves: the quantity comes in presentations of the article. */
        fun enBase(articuloId: Int?, cantidad: Double): Double =
            cantidad * (articulos.firstOrNull { it.id == articuloId }?.cantidadPorUnidad ?: 1.0)

        /**
         * Moves the stock of article [articuloId] by [cantidad] (negative takes out) and records the
         * movement at [creadoEn]; articles that don't exist (a free-text line) move nothing.
         */
        fun moverExistencia(
            articuloId: Int?,
            cantidad: Double,
            motivo: String,
            usuario: String?,
            ventaId: Int?,
            compraId: Int?,
            devolucionCompraId: Int?,
            creadoEn: String,
        ) {
            val articulo = articulos.firstOrNull { it.id == articuloId } ?: return
            val antes = articulo.existencia
            articulo.existencia = antes + cantidad
            movimientos += Movimiento(
                siguienteId("movimiento"), articulo.id, cantidad, antes, articulo.existencia, motivo, usuario,
                creadoEn, ventaId, compraId, devolucionCompraId,
            )
        }

        /** The state of one area, made on first use from [crear] (which may seed it). */
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> area(clave: String, crear: () -> T): T = areas.getOrPut(clave, crear) as T

        init {
            // A little history, so the reports show rows at the start: yesterday's closed shift and its sales.
            val ayer = LocalDate.now(ZONA).minusDays(1)
            val turno = TurnoCaja(siguienteId("turno"), "${ayer}T08:00:00-05:00", "admin", 200000.0, cerradoEn = "${ayer}T22:00:00-05:00")
            turnos += turno
            ventas += Venta(
                siguienteId("venta"), "mesa", "${ayer}T13:10:00-05:00", "admin",
                listOf(LineaVenta(4, "Bandeja paisa", 2.0, 28000.0, 11500.0), LineaVenta(1, "Limonada natural", 2.0, 6000.0, 1800.0)),
                listOf(PagoVenta("efectivo", 68000.0)), propina = 6800.0, mesaNumero = 2, turnoId = turno.id,
            )
            ventas += Venta(
                siguienteId("venta"), "caja_rapida", "${ayer}T15:40:00-05:00", "cajero",
                listOf(LineaVenta(3, "Café tinto", 3.0, 2500.0, 600.0), LineaVenta(7, "Torta de chocolate", 1.0, 9000.0, 3500.0)),
                listOf(PagoVenta("tarjeta", 16500.0)), turnoId = turno.id,
            )
            ventas += Venta(
                siguienteId("venta"), "domicilio", "${ayer}T19:05:00-05:00", "admin",
                listOf(LineaVenta(5, "Ajiaco santafereño", 2.0, 24000.0, 9000.0), LineaVenta(2, "Gaseosa 350 ml", 2.0, 4500.0, 2200.0)),
                listOf(PagoVenta("transferencia", 57000.0)), clienteNombre = "María Fernanda López", turnoId = turno.id,
            )
            // A sale that left a balance for a client with credit (a cuenta por cobrar).
            ventas += Venta(
                siguienteId("venta"), "mesa", "${ayer}T20:30:00-05:00", "admin",
                listOf(LineaVenta(6, "Pechuga a la plancha", 2.0, 22000.0, 8500.0), LineaVenta(1, "Limonada natural", 2.0, 6000.0, 1800.0)),
                listOf(PagoVenta("efectivo", 20000.0)), mesaNumero = 4, clienteNombre = personas.first { it.credito && it.esCliente }.nombre,
                turnoId = turno.id,
            )
            // Their stock movements at their own times, with yesterday's purchase and return (whose
            // area is seeded here for that): the seeded stock is what stands after them.
            val compras = area("compras") { EstadoCompras(this) }
            fun linea(id: Int?, cantidad: Double, motivo: String, usuario: String?, en: String, venta: Int? = null, compra: Int? = null, devolucion: Int? = null) =
                Movimiento(0, id ?: 0, enBase(id, cantidad), 0.0, 0.0, motivo, usuario, en, venta, compra, devolucion)
            val historia = compras.compras.flatMap { c -> c.items.map { linea(it.articuloId, it.cantidad, "compra", c.usuario, c.creadoEn, compra = c.id) } } +
                compras.devoluciones.flatMap { d -> d.items.map { linea(it.articuloId, -it.cantidad, "devolucion_compra", d.usuario, d.creadoEn, devolucion = d.id) } } +
                ventas.flatMap { v -> v.items.map { linea(it.articuloId, -it.cantidad, "venta", v.usuario, v.creadoEn, venta = v.id) } }
            for (m in historia) articulos.firstOrNull { it.id == m.articuloId }?.let { it.existencia -= m.cantidad }
            for (m in historia.sortedBy { it.creadoEn }) moverExistencia(m.articuloId, m.cantidad, m.motivo, m.usuario, m.ventaId, m.compraId, m.devolucionCompraId, m.creadoEn)
        }
    }

    /** The open cash shift, or null. */
    internal fun turnoAbiertoONull(): TurnoCaja? = datos.turnos.lastOrNull { it.cerradoEn == null }

    /** Writes that move money need an open shift: else `sin_turno`, as the client expects. */
    internal fun exigirTurno(): TurnoCaja =
        turnoAbiertoONull() ?: throw ErrorApi(409, "No hay un turno de caja abierto. Abra un turno para continuar.", "sin_turno")

    /** Moves the stock of article [articuloId] by [cantidad] now: see [Datos.moverExistencia]. */
    internal fun moverExistencia(
        articuloId: Int?,
        cantidad: Double,
        motivo: String,
        usuario: String?,
        ventaId: Int? = null,
        compraId: Int? = null,
        devolucionCompraId: Int? = null,
    ) = datos.moverExistencia(articuloId, cantidad, motivo, usuario, ventaId, compraId, devolucionCompraId, marcaDeTiempo())

    /**
     * Sends lines to the kitchen: one comanda per preparation place (the article's service area),
     * and the board hears of it (comandas_changed).
     */
    internal fun registrarComanda(
        origen: String,
        lineas: List<ItemPedido>,
        origenClientId: String?,
        mesa: Mesa? = null,
        cuentaId: Int? = null,
        domicilioId: Int? = null,
        clienteNombre: String? = null,
    ): List<Comanda> {
        val porLugar = lineas.groupBy { linea -> datos.articulos.firstOrNull { it.id == linea.articuloId }?.serviceArea ?: "cocina" }
        val nuevas = porLugar.map { (lugar, items) ->
            Comanda(
                datos.siguienteId("comanda"), origen, lugar, marcaDeTiempo(),
                items.map { ItemComanda(datos.siguienteId("item_comanda"), it.nombre, it.cantidad, it.comentario) },
                mesaId = mesa?.id, mesaNumero = mesa?.numero, cuentaId = cuentaId, domicilioId = domicilioId,
                clienteNombre = clienteNombre ?: mesa?.clienteNombre,
            )
        }
        datos.comandas += nuevas
        if (nuevas.isNotEmpty()) emitir("comandas_changed", JSONObject().put("reason", "comanda_creada"), origenClientId)
        return nuevas
    }

    /** Records a sale from a charge and takes its articles out of stock. */
    internal fun registrarVenta(
        origen: String,
        usuario: String?,
        items: List<LineaVenta>,
        pagos: List<PagoVenta>,
        propina: Double = 0.0,
        mesaNumero: Int? = null,
        clienteNombre: String? = null,
        tipoFactura: String = "pos",
        creadoEn: String = marcaDeTiempo(),
        descuento: Double = 0.0,
        domicilio: Double = 0.0,
    ): Venta {
        val venta = Venta(
            datos.siguienteId("venta"), origen, creadoEn, usuario, items, pagos, propina, descuento,
            mesaNumero = mesaNumero, clienteNombre = clienteNombre, tipoFactura = tipoFactura,
            turnoId = turnoAbiertoONull()?.id, domicilio = domicilio,
        )
        datos.ventas += venta
        for (linea in items) moverExistencia(linea.articuloId, -enBase(linea.articuloId, linea.cantidad), "venta", usuario, ventaId = venta.id)
        return venta
    }

    internal val ESTADOS_COMANDA = listOf("pendiente", "preparacion", "listo", "entregado")

    internal val MODULOS = listOf(
        "botones_rapidos", "comandas_digitales", "compras", "configurar_mesas", "cotizaciones", "crear_recetas",
        "cuentas_por_cobrar", "cuentas_por_pagar", "domicilios", "gastos", "movimientos_articulos",
        "pago_anticipado", "reporte_caja", "reporte_flujo_ventas", "reporte_venta_articulos",
    )

    internal val EVENTOS_ADMIN = listOf(
        "articulos_actualizar", "articulos_crear", "articulos_ver", "botones_rapidos_configurar",
        "caja_rapida_cobrar", "caja_rapida_gestionar", "caja_rapida_ver", "comandas_gestionar", "comandas_ver",
        "compras_devolver", "compras_registrar", "compras_ver", "configuracion_editar", "configuracion_ver",
        "cotizaciones_gestionar", "cotizaciones_ver", "cuentas_por_cobrar_ver", "cuentas_por_pagar_ver",
        "domicilios_gestionar", "gastos_registrar", "gastos_ver", "impresion_configurar", "licencias_gestionar",
        "mesas_administrar", "pedido_anular_confirmado", "pedido_precio_especial", "reporte_caja_ver",
        "reporte_flujo_ventas_ver", "reporte_movimientos_ver", "reporte_venta_articulos_ver", "reporte_ventas_ver",
        "roles_gestionar", "terceros_actualizar", "terceros_crear", "terceros_ver", "turnos_ver",
        "mesas_cobrar", "domicilios_ver", "domicilios_cobrar",
    )

    internal val EVENTOS_CAJERO = listOf(
        "articulos_ver", "caja_rapida_cobrar", "caja_rapida_gestionar", "caja_rapida_ver", "comandas_ver",
        "domicilios_gestionar", "domicilios_ver", "domicilios_cobrar", "mesas_cobrar", "gastos_registrar",
        "gastos_ver", "terceros_crear", "terceros_ver", "turnos_ver",
    )

    // --- Rutas -------------------------------------------------------------------------------

    /**
     * A route: method + path pattern (`{nombre}` matches one segment). Literal segments that
     * collide with `{id}` must be listed before the pattern. Trailing slashes are ignored on both
     * sides. `publica` routes need no session.
     */
    internal class Ruta(
        val metodo: String,
        patron: String,
        val publica: Boolean,
        val manejar: (Peticion) -> Respuesta,
    ) {
        private val nombres = mutableListOf<String>()
        private val regex = Regex(
            "^" + sinBarraFinal(patron).split('/').joinToString("/") { segmento ->
                if (segmento.startsWith("{") && segmento.endsWith("}")) {
                    nombres += segmento.substring(1, segmento.length - 1)
                    "([^/]+)"
                } else {
                    Regex.escape(segmento)
                }
            } + "$"
        )

        /** Los parámetros de la ruta, o null si [ruta] no encaja. */
        fun encajar(ruta: String): Map<String, String>? {
            val m = regex.matchEntire(ruta) ?: return null
            return nombres.mapIndexed { i, nombre -> nombre to m.groupValues[i + 1] }.toMap()
        }
    }

    internal val rutas: List<Ruta> by lazy { rutasBase + rutasDeAreas() }

    /** Las rutas de cada área, en sus archivos Servidor*.kt de esta carpeta. */
    private fun rutasDeAreas(): List<Ruta> = listOf<List<Ruta>>(
        rutasCaja(),
        rutasReportes(),
        rutasComandas(),
        rutasGastos(),
        rutasConfiguracion(),
        rutasRoles(),
        rutasCompras(),
        rutasArticulos(),
        rutasMesas(),
        rutasCajaRapida(),
        rutasPersonas(),
        rutasCuenta(),
        rutasCotizaciones(),
        rutasLobby(),
        rutasDomicilios(),
    ).flatten()

    private val rutasBase: List<Ruta> = listOf(
        // Sesión
        Ruta("POST", "/api/login", publica = true, ::login),
        Ruta("POST", "/api/login/2fa", publica = true, ::loginSegundoFactor),
        Ruta("GET", "/api/session", publica = true, ::sesion),
        Ruta("POST", "/api/logout", publica = false, ::logout),
        // Notificaciones y eventos
        Ruta("POST", "/api/push/subscribe", publica = false, ::suscribirPush),
        Ruta("POST", "/api/push/unsubscribe", publica = false, ::anularPush),
        Ruta("GET", "/api/eventos/stream", publica = false, ::streamEventos),
        // Catálogos y configuración
        Ruta("GET", "/api/articulos", publica = false, ::listarArticulos),
        Ruta("GET", "/api/lobby/pisos", publica = false, ::listarPisos),
        Ruta("GET", "/api/configuracion", publica = false, ::verConfiguracion),
        Ruta("GET", "/api/metodos_pago", publica = false, ::listarMetodosPago),
        Ruta("GET", "/api/personas", publica = false, ::listarPersonas),
        Ruta("GET", "/api/turnos_caja/abierto", publica = false, ::turnoAbierto),
    )

    // --- Peticiones y respuestas -------------------------------------------------------------

    internal class Peticion(
        val metodo: String,
        val ruta: String,
        val query: Map<String, String>,
        val cabeceras: Headers,
        val cuerpo: ByteArray,
    ) {
        var parametros: Map<String, String> = emptyMap()
        var sesion: Sesion? = null

        /** X-Client-Id del aparato; los eventos que causa esta petición lo llevan como origen. */
        val clienteId: String? get() = cabeceras.getFirst("X-Client-Id")

        fun cookie(nombre: String): String? =
            cabeceras["Cookie"].orEmpty()
                .flatMap { it.split(';') }
                .map { it.trim() }
                .firstOrNull { it.startsWith("$nombre=") }
                ?.substringAfter('=')
                ?.takeIf { it.isNotEmpty() }

        /** El cuerpo como objeto JSON; un cuerpo vacío cuenta como `{}`. */
        fun json(): JSONObject {
            val texto = String(cuerpo, Charsets.UTF_8)
            if (texto.isBlank()) return JSONObject()
            return try {
                JSONObject(texto)
            } catch (e: JSONException) {
                throw ErrorApi(400, "El cuerpo de la petición no es JSON válido.")
            }
        }

        fun parametro(nombre: String): String = parametros.getValue(nombre)

        fun entero(nombre: String): Int =
            parametro(nombre).toIntOrNull() ?: throw ErrorApi(404, "No existe: ${parametro(nombre)}")
    }

    internal class Respuesta(
        val status: Int,
        val cuerpo: ByteArray,
        val tipo: String,
        val cabeceras: MutableList<Pair<String, String>> = mutableListOf(),
    ) {
        fun conCabecera(nombre: String, valor: String): Respuesta = apply { cabeceras += nombre to valor }

        companion object {
            fun json(status: Int, json: JSONObject) =
                Respuesta(status, json.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

            fun texto(status: Int, texto: String, tipo: String) =
                Respuesta(status, texto.toByteArray(Charsets.UTF_8), "$tipo; charset=utf-8")
        }
    }

    /** A handler throws this to answer `{ok:false, message, codigo?}` plus any [extra] fields. */
    internal class ErrorApi(
        val status: Int,
        message: String,
        val codigo: String? = null,
        val extra: JSONObject? = null,
    ) : RuntimeException(message)

    /** `{ok:true, …campos}`; a null value is written as JSON null. */
    internal fun ok(vararg campos: Pair<String, Any?>): Respuesta {
        val json = JSONObject().put("ok", true)
        for ((clave, valor) in campos) json.put(clave, valor ?: JSONObject.NULL)
        return Respuesta.json(200, json)
    }

    internal fun fallo(status: Int, mensaje: String, codigo: String? = null, extra: JSONObject? = null): Respuesta {
        val json = JSONObject().put("ok", false).put("message", mensaje)
        if (codigo != null) json.put("codigo", codigo)
        extra?.keys()?.forEach { clave -> json.put(clave, extra.get(clave)) }
        return Respuesta.json(status, json)
    }

    internal fun atender(intercambio: HttpExchange) {
        val respuesta = try {
            val peticion = leerPeticion(intercambio)
            candado.withLock { despachar(peticion) }
        } catch (e: ErrorApi) {
            fallo(e.status, e.message.orEmpty(), e.codigo, e.extra)
        } catch (e: Exception) {
            fallo(500, "Error interno del servidor de pruebas: $e")
        }
        try {
            val cabeceras = intercambio.responseHeaders
            cabeceras.set("Content-Type", respuesta.tipo)
            cabeceras.set("Cache-Control", "no-store")
            for ((nombre, valor) in respuesta.cabeceras) cabeceras.add(nombre, valor)
            // The JDK server adds the Date header itself (the app sets its clock from it).
            val largo = if (respuesta.cuerpo.isEmpty()) -1L else respuesta.cuerpo.size.toLong()
            intercambio.sendResponseHeaders(respuesta.status, largo)
            intercambio.responseBody.use { it.write(respuesta.cuerpo) }
        } catch (_: IOException) {
            // El cliente se fue (o el servidor se detuvo) antes de leer la respuesta.
        } finally {
            intercambio.close()
        }
    }

    internal fun leerPeticion(intercambio: HttpExchange): Peticion {
        val uri = intercambio.requestURI
        val query = linkedMapOf<String, String>()
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach { par ->
            val clave = URLDecoder.decode(par.substringBefore('='), Charsets.UTF_8)
            val valor = if ('=' in par) URLDecoder.decode(par.substringAfter('='), Charsets.UTF_8) else ""
            query[clave] = valor
        }
        val cuerpo = intercambio.requestBody.use { it.readBytes() }
        return Peticion(intercambio.requestMethod.uppercase(), sinBarraFinal(uri.path), query, intercambio.requestHeaders, cuerpo)
    }

    internal fun despachar(p: Peticion): Respuesta {
        var rutaExiste = false
        for (ruta in rutas) {
            val parametros = ruta.encajar(p.ruta) ?: continue
            rutaExiste = true
            if (ruta.metodo != p.metodo) continue
            p.parametros = parametros
            p.sesion = p.cookie(COOKIE_SESION)?.let { datos.sesiones[it] }?.takeIf { !it.pendiente2fa }
            return try {
                if (!ruta.publica && p.sesion == null) throw ErrorApi(401, "Sesión no iniciada")
                ruta.manejar(p)
            } catch (e: ErrorApi) {
                fallo(e.status, e.message.orEmpty(), e.codigo, e.extra)
            }
        }
        return if (rutaExiste) {
            fallo(405, "Método ${p.metodo} no permitido en ${p.ruta}")
        } else {
            fallo(404, "No existe ${p.metodo} ${p.ruta} en el servidor de pruebas")
        }
    }

    // --- Sesión ------------------------------------------------------------------------------

    internal fun login(p: Peticion): Respuesta {
        val cuerpo = p.json()
        val username = cuerpo.optString("username").trim()
        val password = cuerpo.optString("password")
        val usuario = datos.usuarios.firstOrNull {
            it.activo && it.username.equals(username, ignoreCase = true) && it.password == password
        } ?: throw ErrorApi(401, "Usuario o contraseña incorrectos")

        // A new login replaces whatever session the request carried.
        p.cookie(COOKIE_SESION)?.let { datos.sesiones.remove(it) }
        val sesion = Sesion(nuevoToken(), usuario.username, pendiente2fa = usuario.codigo2fa != null, tenantId = usuario.tenantId)
        datos.sesiones[sesion.token] = sesion
        val respuesta = if (sesion.pendiente2fa) {
            ok("paso" to "2fa")
        } else {
            ok("paso" to "entrar", "user" to usuarioJson(sesion))
        }
        return respuesta.conCabecera("Set-Cookie", cookieDeSesion(sesion.token))
    }

    internal fun loginSegundoFactor(p: Peticion): Respuesta {
        val token = p.cookie(COOKIE_SESION)
        val pendiente = token?.let { datos.sesiones[it] }?.takeIf { it.pendiente2fa }
            ?: throw ErrorApi(401, "No hay un ingreso esperando el código. Inicie sesión de nuevo.")
        val usuario = usuarioDe(pendiente)
        if (p.json().optString("codigo").trim() != usuario.codigo2fa) throw ErrorApi(401, "Código incorrecto")

        // The pending session becomes a full one under a fresh token.
        datos.sesiones.remove(pendiente.token)
        val sesion = Sesion(nuevoToken(), usuario.username, pendiente2fa = false, tenantId = pendiente.tenantId)
        datos.sesiones[sesion.token] = sesion
        return ok("paso" to "entrar", "user" to usuarioJson(sesion))
            .conCabecera("Set-Cookie", cookieDeSesion(sesion.token))
    }

    internal fun sesion(p: Peticion): Respuesta {
        val sesion = p.sesion ?: throw ErrorApi(401, "Sesión no iniciada")
        return ok("user" to usuarioJson(sesion))
    }

    internal fun logout(p: Peticion): Respuesta {
        val sesion = p.sesion!!
        datos.sesiones.remove(sesion.token)
        return ok().conCabecera("Set-Cookie", "$COOKIE_SESION=; Path=/; Max-Age=0; HttpOnly")
    }

    internal fun cookieDeSesion(token: String) = "$COOKIE_SESION=$token; Path=/; HttpOnly"

    internal fun nuevoToken(): String {
        val bytes = ByteArray(18)
        aleatorio.nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    internal val aleatorio = SecureRandom()

    internal fun usuarioDe(sesion: Sesion): Usuario = datos.usuarios.first { it.username == sesion.username }

    /** USER: the account plus the business of the session (none for a platform user outside one). */
    internal fun usuarioJson(sesion: Sesion): JSONObject {
        val usuario = usuarioDe(sesion)
        val negocio = negocioDeSesion(sesion)
        val json = JSONObject()
            .put("username", usuario.username)
            .put("email", usuario.email)
            .put("contacto_nombre", usuario.nombre)
            .put("rol", usuario.rol)
            .put("es_superadmin", usuario.esSuperadmin)
            .put("tenant_id", sesion.tenantId ?: JSONObject.NULL)
            .put("area_trabajo", usuario.areaTrabajo ?: JSONObject.NULL)
            .put("eventos", JSONArray(eventosDe(sesion)))
        if (negocio == null) {
            json.put("negocio_nombre", JSONObject.NULL)
                .put("tenant_nombre", JSONObject.NULL)
                .put("plan", JSONObject.NULL)
                .put("licencia_dias", JSONObject.NULL)
                .put("licencia_fin", JSONObject.NULL)
                .put("modulos", JSONArray())
        } else {
            json.put("negocio_nombre", negocio.nombre)
                .put("tenant_nombre", negocio.nombre)
                .put("plan", negocio.plan)
                .put("licencia_dias", ChronoUnit.DAYS.between(LocalDate.now(ZONA), negocio.licenciaFin).toInt())
                .put("licencia_fin", negocio.licenciaFin.toString())
                .put("modulos", JSONArray(negocio.modulos))
        }
        return json
    }

    // --- Push --------------------------------------------------------------------------------

    internal fun suscribirPush(p: Peticion): Respuesta {
        val token = p.json().optString("token").trim()
        if (token.isEmpty()) throw ErrorApi(400, "Falta el token del aparato.")
        datos.tokensPush[token] = p.sesion!!.username
        return ok()
    }

    internal fun anularPush(p: Peticion): Respuesta {
        val token = p.json().optString("token").trim()
        if (token.isEmpty()) throw ErrorApi(400, "Falta el token del aparato.")
        datos.tokensPush.remove(token)
        return ok()
    }

    // --- Eventos -----------------------------------------------------------------------------

    /**
     * Records an event for the stream and wakes the waiting long-polls. Write handlers call it with
     * the request's [Peticion.clienteId], which goes out as `payload.origen_client_id`.
     */
    internal fun emitir(tipo: String, payload: JSONObject = JSONObject(), origenClientId: String? = null) {
        candado.withLock {
            val carga = JSONObject(payload.toString())
            if (origenClientId != null) carga.put("origen_client_id", origenClientId)
            ultimoEventoId++
            datos.eventos += Evento(ultimoEventoId, tipo, carga)
            hayNovedad.signalAll()
        }
    }

    /**
     * GET /api/eventos/stream: a long-poll window. Answers at once with the events past the cursor
     * (only the asked `tipos`), else waits up to [esperaEventosMs]. Without a cursor the window
     * starts at the newest event. It always ends with `id: <newest event>`, so events of other
     * types are skipped too.
     */
    internal fun streamEventos(p: Peticion): Respuesta {
        val tipos = p.query["tipos"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val desde = p.query["cursor"]?.toLongOrNull()?.coerceAtMost(ultimoEventoId) ?: ultimoEventoId
        val generacionInicial = generacion
        var restanteNs = TimeUnit.MILLISECONDS.toNanos(esperaEventosMs)
        var visibles = emptyList<Evento>()
        while (true) {
            visibles = datos.eventos.filter { it.id > desde && (tipos.isEmpty() || it.tipo in tipos) }
            if (visibles.isNotEmpty() || restanteNs <= 0 || generacion != generacionInicial) break
            try {
                restanteNs = hayNovedad.awaitNanos(restanteNs)
            } catch (_: InterruptedException) {
                break
            }
        }
        val cuerpo = StringBuilder()
        for (evento in visibles) {
            val sobre = JSONObject().put("event_type", evento.tipo).put("payload", evento.payload)
            cuerpo.append("id: ").append(evento.id).append('\n')
            cuerpo.append("data: ").append(sobre.toString()).append("\n\n")
        }
        cuerpo.append("id: ").append(maxOf(desde, ultimoEventoId)).append('\n')
        return Respuesta.texto(200, cuerpo.toString(), "text/event-stream")
    }

    // --- Artículos ---------------------------------------------------------------------------

    /**
     * GET /api/articulos/: `buscar` (accent-insensitive substring of nombre), `solo_activos`
     * (absent = 1), `tipo_articulo` (comma list of producto|base|elaborado|insumo, any flag
     * matches) and `limit`.
     */
    internal fun listarArticulos(p: Peticion): Respuesta {
        val buscar = normalizar(p.query["buscar"].orEmpty().trim())
        val soloActivos = siNo(p.query["solo_activos"], porDefecto = true)
        val tipos = p.query["tipo_articulo"].orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        val limite = limite(p.query["limit"])
        val lista = datos.articulos
            .filter { !soloActivos || it.activo }
            .filter { buscar.isEmpty() || normalizar(it.nombre).contains(buscar) }
            .filter { a -> tipos.isEmpty() || tipos.any { tieneTipo(a, it) } }
            .sortedBy { normalizar(it.nombre) }
            .take(limite)
        return ok("articulos" to JSONArray(lista.map { articuloJson(it) }))
    }

    internal fun tieneTipo(a: Articulo, tipo: String): Boolean = when (tipo) {
        "producto" -> a.esProducto
        "base" -> a.esBase
        "elaborado" -> a.esElaborado
        "insumo" -> a.esInsumo
        else -> false
    }

    internal fun articuloJson(a: Articulo): JSONObject = JSONObject()
        .put("id", a.id)
        .put("nombre", a.nombre)
        .put("categoria", a.categoria)
        .put("es_producto", a.esProducto)
        .put("es_base", a.esBase)
        .put("es_elaborado", a.esElaborado)
        .put("es_insumo", a.esInsumo)
        .put("unidad", a.unidad)
        .put("costo", a.costo)
        .put("precio_venta", a.precioVenta)
        .put("referencia", a.referencia)
        .put("cantidad_por_unidad", a.cantidadPorUnidad)
        .put("merma_pct", a.mermaPct)
        .put("existencia", a.existencia)
        .put("existencia_minima", a.existenciaMinima)
        .put("service_area", a.serviceArea)
        .put("impuesto_tipo", a.impuestoTipo)
        .put("activo", a.activo)
        .put("espreparado", a.espreparado)
        .put("rendimiento_porciones", a.rendimientoPorciones)
        .put("tiempo_preparacion_min", a.tiempoPreparacionMin)
        .put("equipo_preparacion", a.equipoPreparacion)
        .put("modo_preparacion", a.modoPreparacion)
        .put("mostrar_en_carta", a.mostrarEnCarta)
        .put("descripcion_carta", a.descripcionCarta)
        .put("orden_carta", a.ordenCarta)
        .put("urlimagen", a.urlimagen)
        .put("tiene_receta", a.tieneReceta)
        .put("receta_seleccion_multiple", a.recetaSeleccionMultiple)

    // --- Lobby -------------------------------------------------------------------------------

    internal fun listarPisos(p: Peticion): Respuesta = ok("pisos" to pisosJson())

    /** Every floor with its tables, as GET /api/lobby/pisos and the plan editor answer them. */
    internal fun pisosJson(): JSONArray = JSONArray(
        datos.pisos.sortedWith(compareBy({ it.orden }, { it.id })).map { piso ->
            JSONObject()
                .put("id", piso.id)
                .put("nombre", piso.nombre)
                .put("orden", piso.orden)
                .put("mesas", JSONArray(datos.mesas.filter { it.pisoId == piso.id }.sortedBy { it.numero }.map { mesaResumenJson(it) }))
        }
    )

    internal fun mesaResumenJson(m: Mesa): JSONObject = JSONObject()
        .put("id", m.id)
        .put("numero", m.numero)
        .put("capacidad", m.capacidad)
        .put("cliente_nombre", m.clienteNombre ?: JSONObject.NULL)
        .put("articulos_total", m.articulosTotal)
        .put("total", m.total)
        .put("pos_x", m.posX)
        .put("pos_y", m.posY)
        .put("ancho", m.ancho)
        .put("alto", m.alto)
        .put("forma", m.forma)

    // --- Configuración y métodos de pago -----------------------------------------------------

    internal fun verConfiguracion(p: Peticion): Respuesta {
        val c = datos.configuracion
        return ok(
            "configuracion" to JSONObject()
                .put("moneda_base", c.monedaBase)
                .put("moneda_destino", c.monedaDestino)
                .put("tasa_cambio", c.tasaCambio)
                .put("decimales", c.decimales ?: JSONObject.NULL)
                .put("propina_sugerida_pct", c.propinaSugeridaPct)
                .put("manejo_documentos", c.manejoDocumentos)
                .put("negocio_nombre", c.negocioNombre)
                .put("negocio_nit", c.negocioNit)
                .put("negocio_pie", c.negocioPie)
                .put("bajo_minimo_activo", c.bajoMinimoActivo)
        )
    }

    internal fun listarMetodosPago(p: Peticion): Respuesta = ok(
        "metodos" to JSONArray(
            datos.metodosPago.filter { it.activo }.map { m ->
                JSONObject().put("id", m.id).put("nombre", m.nombre).put("slug", m.slug).put("es_efectivo", m.esEfectivo)
            }
        )
    )

    // --- Personas ----------------------------------------------------------------------------

    /** GET /api/personas/: `buscar` (nombre, documento or teléfono), `solo_activos` (absent = 1) and `limit`. */
    internal fun listarPersonas(p: Peticion): Respuesta {
        val buscar = normalizar(p.query["buscar"].orEmpty().trim())
        val soloActivos = siNo(p.query["solo_activos"], porDefecto = true)
        val limite = limite(p.query["limit"])
        val lista = datos.personas
            .filter { !soloActivos || it.activo }
            .filter { buscar.isEmpty() || normalizar("${it.nombre} ${it.nombreComercial} ${it.nit} ${it.telefono}").contains(buscar) }
            .take(limite)
        return ok("personas" to JSONArray(lista.map { personaJson(it) }))
    }

    internal fun personaJson(x: Persona): JSONObject = JSONObject()
        .put("id", x.id)
        .put("tipo", x.tipo)
        .put("tipo_documento", x.tipoDocumento)
        .put("nit", x.nit)
        .put("nombre", x.nombre)
        .put("nombre_comercial", x.nombreComercial)
        .put("direccion", x.direccion)
        .put("telefono", x.telefono)
        .put("email", x.email)
        .put("municipio", x.municipio)
        .put("escliente", x.esCliente)
        .put("esproveedor", x.esProveedor)
        .put("credito", x.credito)
        .put("activo", x.activo)
        .put("fiscal", JSONObject().apply { x.fiscal.sorted().forEach { put(it, true) } })

    // --- Turnos de caja ----------------------------------------------------------------------

    internal fun turnoAbierto(p: Peticion): Respuesta = ok("abierto" to datos.turnos.any { it.cerradoEn == null })

    // --- Utilidades --------------------------------------------------------------------------

    internal fun sinBarraFinal(ruta: String): String = ruta.trimEnd('/').ifEmpty { "/" }

    /** "0"/"false"/"no" is false, "1"/"true"/"si" is true, anything else the default. */
    internal fun siNo(valor: String?, porDefecto: Boolean): Boolean = when (valor?.trim()?.lowercase()) {
        "0", "false", "no" -> false
        "1", "true", "si", "sí" -> true
        else -> porDefecto
    }

    /** The `limit` parameter: 100 when absent or unreadable, at most 5000. */
    internal fun limite(valor: String?): Int = (valor?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 100).coerceAtMost(5000)

    /** Lowercase without accents: "Café" → "cafe". */
    internal fun normalizar(texto: String): String =
        Normalizer.normalize(texto.lowercase(), Normalizer.Form.NFD).replace(MARCAS_DE_ACENTO, "")

    internal val MARCAS_DE_ACENTO = Regex("\\p{Mn}+")

    /** Now in the business's zone with an explicit offset, e.g. 2025-05-01T12:00:00-05:00. */
    internal fun marcaDeTiempo(): String = OffsetDateTime.now(ZONA).format(FORMATO_FECHA_HORA)
}
