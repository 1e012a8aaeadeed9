package com.norrorix.app.feature.cotizaciones

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norrorix.app.R
import com.norrorix.app.core.moneda.Moneda
import com.norrorix.app.core.network.ArticuloResumen
import com.norrorix.app.core.network.CatalogoArticulos
import com.norrorix.app.core.network.CatalogoClientes
import com.norrorix.app.core.network.CotizacionesApi
import com.norrorix.app.core.network.CrearArticuloApi
import com.norrorix.app.core.network.DatosCotizacion
import com.norrorix.app.core.network.LineaCotizacion
import com.norrorix.app.core.network.Permisos
import com.norrorix.app.core.network.Persona
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Filtra entrada decimal: a lo sumo un separador decimal (coma, o el punto del
 * teclado que se muestra como coma), a lo sumo [maxEnteros] dígitos enteros y
 * a lo sumo dos decimales. Evita entradas absurdas como "..", "abc" o "99,999".
 */
fun filtrarDecimal(texto: String, maxEnteros: Int): String {
    val out = StringBuilder()
    // Only the first separator counts and later ones are dropped, so "1.2.3" gives "1,23".
    var yaPunto = false
    var enteros = 0
    var dec = 0
    for (c in texto) {
        when {
            // Excess integer digits are dropped silently: with maxEnteros 3, "12345" becomes
            // "123".
            c.isDigit() && !yaPunto -> if (enteros < maxEnteros) { out.append(c); enteros++ }
            c.isDigit() && yaPunto -> if (dec < 2) { out.append(c); dec++ }
            (c == '.' || c == ',') && !yaPunto -> { yaPunto = true; out.append(',') }
        }
    }
    return out.toString()
}

/** Parsea un decimal aceptando la coma o el punto como separador decimal. */
fun leerDecimal(texto: String): Double =
    texto.replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * Lógica de la pantalla del editor de cotizaciones.
 *
 *   * La cotización guarda sus montos en moneda BASE: el descuento se captura en la moneda
 *     que el usuario está viendo y se convierte con [Moneda.aBase].
 *   * Línea libre: si el ítem no existe en el catálogo, la línea lleva `articuloId` null y
 *     el nombre que escribió el usuario. Sólo tipear NO crea nada: al GUARDAR, cada línea
 *     libre se resuelve contra el catálogo por nombre exacto y, si no existe, se crea con
 *     [CrearArticuloApi] y su id queda en la línea.
 *   * El nombre del cliente es obligatorio; sin persona vinculada, el nombre del formulario
 *     viaja igual (snapshot).
 */
class EditorCotizacionViewModel(app: Application) : AndroidViewModel(app) {

    /** id de la cotización en edición; null = nueva. */
    var editandoId by mutableStateOf<Int?>(null); private set
    /** Número de la cotización que se edita (solo informativo). */
    var numeroTexto by mutableStateOf(""); private set
    var cargando by mutableStateOf(false); private set
    var guardando by mutableStateOf(false); private set

    // ── Datos generales ──
    /** Texto del campo Cliente. */
    var clienteNombre by mutableStateOf(""); private set
    var clienteTelefono by mutableStateOf("")
    var clienteDocumento by mutableStateOf("")
    /** Persona vinculada si se eligió del directorio; null = cliente en blanco (snapshot). */
    var personaId by mutableStateOf<Int?>(null); private set
    var eventoNombre by mutableStateOf("")
    var eventoFecha by mutableStateOf<LocalDate?>(null)
    var eventoLugar by mutableStateOf("")
    var eventoPersonas by mutableStateOf(""); private set

    /** Búsqueda del buscador inline de artículos. */
    var busquedaArticulo by mutableStateOf("")

    /** Las líneas de la cotización. */
    var filas by mutableStateOf(listOf<FilaCotizacion>()); private set
    /**
     * Row ids only ever increase within this ViewModel, so they stay unique keys for cambiarFila
     * and quitarFila even after rows are removed.
     */
    private var rowSeq = 0

    // ── Descuento: el usuario elige el modo y pone el número ──
    var modoDescuento by mutableStateOf(ModoDescuento.MONTO); private set
    var descuentoTexto by mutableStateOf(""); private set

    // ── Vigencia ──
    var validezTexto by mutableStateOf("15"); private set
    /** Términos y condiciones / notas al cliente. */
    var notas by mutableStateOf("")

    /** Fecha de emisión de la cotización existente; base de [venceEl]. */
    private var emitidaEl: LocalDate? = null

    /**
     * The buffer lets tryEmit succeed without suspending while collectors lag. With no collector,
     * the message is not kept.
     */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val avisos = _avisos.asSharedFlow()
    private val _guardada = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Mensaje emitido al guardar la cotización. */
    val guardada = _guardada.asSharedFlow()

    private var iniciado = false

    fun iniciar(id: Int?) {
        // This runs once per ViewModel, so recreating the screen does not reload and overwrite
        // edits in progress.
        if (iniciado) return
        iniciado = true
        // Catálogos: en memoria o un fetch; el editor funciona igual sin ellos.
        if (!CatalogoArticulos.estaCargado) viewModelScope.launch { runCatching { CatalogoArticulos.cargar() } }
        if (!CatalogoClientes.estaCargado && Permisos.puede("terceros_ver")) {
            viewModelScope.launch { runCatching { CatalogoClientes.cargar() } }
        }
        if (id != null) cargar(id)
    }

    private fun cargar(id: Int) {
        cargando = true
        viewModelScope.launch {
            try {
                val d = CotizacionesApi.obtener(id)
                editandoId = d.id
                numeroTexto = d.numeroTexto
                // Only the first ten characters, the yyyy-MM-dd part, are parsed. A malformed date
                // becomes null instead of aborting the load.
                emitidaEl = d.emitidaEl?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
                clienteNombre = d.clienteNombre
                clienteTelefono = d.clienteTelefono
                clienteDocumento = d.clienteDocumento
                personaId = d.personaId
                eventoNombre = d.eventoNombre
                eventoFecha = d.eventoFecha?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
                eventoLugar = d.eventoLugar
                eventoPersonas = d.eventoPersonas?.toString().orEmpty()
                filas = d.lineas.map {
                    FilaCotizacion(
                        rowId = ++rowSeq, articuloId = it.articuloId,
                        descripcion = it.descripcion, cantidad = it.cantidad, precio = it.precio
                    )
                }
                // El descuento guardado es un monto en base: se reabre como monto.
                modoDescuento = ModoDescuento.MONTO
                // A MONTO entry is typed in the displayed currency, so the stored base amount is
                // converted back with aDestino. Saving converts it again with aBase.
                descuentoTexto = if (d.descuento > 0.0) Moneda.numeroPlano(Moneda.aDestino(d.descuento)) else ""
                validezTexto = d.validezDias.toString()
                notas = d.notas
            } catch (e: CotizacionesApi.ApiException) {
                _avisos.tryEmit(e.message ?: "")
            } finally {
                cargando = false
            }
        }
    }

    // ── Cliente ──
    fun cambiarClienteNombre(texto: String) {
        // The name is capped at 160 characters.
        clienteNombre = texto.take(160)
        // Un nombre escrito a mano rompe el vínculo con la persona del directorio: al
        // guardar viaja como snapshot sin id.
        personaId = null
    }

    /** Sugerencias del lookup de clientes: búsqueda en el directorio, solo clientes. */
    val clientesEncontrados: List<Persona>
        get() = CatalogoClientes.buscar(clienteNombre, 30).filter { it.esCliente }.take(8)

    fun elegirCliente(p: Persona) {
        clienteNombre = p.nombre
        personaId = p.id
        // Choosing a person overwrites any phone and document typed by hand, leaving them empty
        // when the person has none.
        clienteTelefono = p.telefono.orEmpty()
        clienteDocumento = p.nit.orEmpty()
    }

    fun cambiarPersonas(texto: String) {
        // Only digits are kept, up to six.
        eventoPersonas = texto.filter { it.isDigit() }.take(6)
    }

    // ── Líneas: catálogo + líneas libres ──
    val articulosEncontrados: List<ArticuloResumen>
        get() = CatalogoArticulos.buscar(busquedaArticulo, 12)

    /** Agregar un artículo del catálogo (precio de venta como sugerido; se edita después). */
    fun agregar(a: ArticuloResumen) {
        filas = filas + FilaCotizacion(++rowSeq, a.id, a.nombre, 1.0, a.precioVenta)
        busquedaArticulo = ""
    }

    /**
     * "+ en blanco": agrega una línea LIBRE (precio 0). Si el usuario escribió un texto
     * nuevo en el buscador y no calza con ningún artículo, se usa como descripción. No crea
     * nada en el catálogo acá: al GUARDAR se resuelve por nombre (abajo).
     * Devuelve el rowId + si el nombre quedó tal cual lo tipeó, para enfocar y toastear.
     */
    fun agregarNuevo(): Pair<Int, Boolean> {
        val texto = busquedaArticulo.trim()
        // The search text becomes the description only if it has at least two characters and
        // matches no catalog article. Only then is the search cleared.
        val usarBusqueda = texto.length >= 2 && articulosEncontrados.isEmpty()
        val fila = FilaCotizacion(
            rowId = ++rowSeq, articuloId = null,
            descripcion = if (usarBusqueda) texto.take(200) else "", cantidad = 1.0, precio = 0.0
        )
        filas = filas + fila
        if (usarBusqueda) busquedaArticulo = ""
        return fila.rowId to usarBusqueda
    }

    fun cambiarFila(rowId: Int, cambio: (FilaCotizacion) -> FilaCotizacion) {
        filas = filas.map { if (it.rowId == rowId) cambio(it) else it }
    }

    fun quitarFila(rowId: Int) { filas = filas.filter { it.rowId != rowId } }

    // ── Celdas editadas en el modal: cada tecla llega como texto crudo y la fila se recalcula ──
    fun actualizarDescripcionLocal(rowId: Int, texto: String) = cambiarFila(rowId) { it.copy(descripcion = texto.take(200)) }

    fun actualizarCantidadLocal(rowId: Int, texto: String) = cambiarFila(rowId) { it.copy(cantidad = leerDecimal(texto)) }

    /** El precio se escribe en la moneda que se ve y se guarda en base. */
    fun actualizarPrecioLocal(rowId: Int, texto: String) =
        cambiarFila(rowId) { it.copy(precio = Moneda.aBase(Moneda.leerNumero(texto))) }

    // ── Descuento ──
    fun cambiarModoDescuento(modo: ModoDescuento) {
        modoDescuento = modo
        // The same number means an amount in one mode and a percentage in the other, so the text
        // is cleared.
        descuentoTexto = "" // al cambiar de medida, se empieza el descuento de cero
    }

    /** Filtrado según el modo: monto en la moneda que se ve, o porcentaje. */
    fun cambiarDescuento(texto: String) {
        descuentoTexto = when (modoDescuento) {
            ModoDescuento.MONTO -> Moneda.filtrarEntrada(texto)
            ModoDescuento.PCT -> filtrarDecimal(texto, maxEnteros = 3)
        }
    }

    fun cambiarValidez(texto: String) {
        // Only digits are kept, up to three.
        validezTexto = texto.filter { it.isDigit() }.take(3)
    }

    // ── Totales: todo en base, el render convierte ──
    val subtotal: Double get() = Moneda.redondearBase(filas.sumOf { it.total })

    val descuento: Double
        get() {
            val d = when (modoDescuento) {
                ModoDescuento.MONTO -> Moneda.aBase(Moneda.leerNumero(descuentoTexto))
                // The percentage is clamped to 0..100 before it is applied. For example, a
                // subtotal of 200 with "12.5" gives 25.0.
                ModoDescuento.PCT ->
                    Moneda.redondearBase(subtotal * leerDecimal(descuentoTexto).coerceIn(0.0, 100.0) / 100.0)
            }
            // The discount never exceeds the subtotal, so the total cannot go below zero.
            return d.coerceIn(0.0, subtotal)
        }

    val total: Double get() = Moneda.redondearBase(subtotal - descuento)

    /** Fecha en que vence la vigencia (null si los días son inválidos). */
    val venceEl: LocalDate?
        get() {
            val d = validezTexto.toIntOrNull() ?: return null
            // A validity of "0" yields no due date.
            if (d < 1) return null
            // An existing quote counts from its issue date and a new one counts from today. For
            // example, 15 days from March 1 is March 16.
            return (emitidaEl ?: LocalDate.now()).plusDays(d.toLong())
        }

    // ── Guardar (resuelve las líneas libres contra el catálogo, en vivo) ──
    fun guardar() {
        // This blocks a second save while one is running, which would resolve and create the same
        // free lines twice.
        if (guardando) return
        val app = getApplication<Application>()
        if (clienteNombre.trim().isEmpty()) {
            _avisos.tryEmit(app.getString(R.string.cot_falta_cliente)); return
        }
        if (filas.isEmpty()) {
            _avisos.tryEmit(app.getString(R.string.cot_faltan_lineas)); return
        }
        if (filas.any { it.descripcion.isBlank() }) {
            _avisos.tryEmit(app.getString(R.string.cot_linea_sin_descripcion)); return
        }
        if (filas.any { it.cantidad <= 0.0 }) {
            _avisos.tryEmit(app.getString(R.string.cot_linea_sin_cantidad)); return
        }
        // Línea libre sin precio: se bloquea ANTES de tocar el catálogo, para no crear un
        // artículo nuevo con precio_venta 0.
        if (filas.any { it.articuloId == null && it.precio <= 0.0 }) {
            _avisos.tryEmit(app.getString(R.string.cot_nuevo_sin_precio)); return
        }
        guardando = true
        // The id is captured before launching, so the success message and error branch match the
        // mode the save started in.
        val id = editandoId
        viewModelScope.launch {
            try {
                // 1) Las líneas libres pasan a ser ítems del catálogo (si no existían).
                val creados = crearArticulosNuevos()
                // 2) La cotización, con los montos ya en base (ver [datos]).
                val r = CotizacionesApi.guardar(id, datos())
                val base = app.getString(
                    if (id != null) R.string.cot_actualizada else R.string.cot_guardada, r.numeroTexto
                )
                _guardada.tryEmit(
                    if (creados > 0) base + " · " + app.resources.getQuantityString(
                        R.plurals.cot_articulos_creados, creados, creados
                    ) else base
                )
            } catch (e: CrearArticuloApi.ApiException) {
                _avisos.tryEmit(app.getString(R.string.cot_no_se_creo_articulo, e.message ?: ""))
            } catch (e: CotizacionesApi.ApiException) {
                // Only a new quote with no response gets the dedicated message. Other failures
                // show the API message.
                if (e.sinRespuesta && id == null)
                    _avisos.tryEmit(app.getString(R.string.cot_sin_respuesta))
                else _avisos.tryEmit(e.message ?: "")
            } finally {
                guardando = false
            }
        }
    }

    /**
     * Resuelve las líneas libres (articuloId null) → id real del catálogo, por NOMBRE
     * EXACTO: ítems repetidos comparten un solo resultado, un nombre que ya existe se
     * REUTILIZA (sin duplicar) y uno nuevo se CREA con defaults y el precio sugerido
     * de la línea. Devuelve cuántos artículos se crearon de verdad. Contra el backend.
     */
    private suspend fun crearArticulosNuevos(): Int {
        if (filas.none { it.articuloId == null }) return 0
        val app = getApplication<Application>()
        // Without permission, free lines keep a null articuloId and the quote is still saved with
        // them.
        if (!Permisos.puede("articulos_crear")) {
            _avisos.tryEmit(app.getString(R.string.cot_sin_permiso_crear))
            return 0
        }
        var creados = 0
        val resueltos = mutableMapOf<String, Int>() // nombre exacto (minúsculas) → id
        // This iterates a snapshot taken before any update. Each resolved line is written back to
        // filas at once, so if a later create fails, a retry skips the lines that already have an
        // id.
        filas.filter { it.articuloId == null }.forEach { fila ->
            val nombre = fila.descripcion.trim()
            // Keys are lowercased, so "Silla" and "silla " on two lines share one catalog id and
            // only one article is created.
            resueltos[nombre.lowercase()]?.let {
                cambiarFila(fila.rowId) { f -> f.copy(articuloId = it) }
                return@forEach
            }
            // Ya existe en el catálogo → reutilizar (búsqueda por nombre + match exacto).
            val existente = CatalogoArticulos.buscar(nombre, 50)
                .firstOrNull { it.nombre.trim().equals(nombre, ignoreCase = true) }
            val id = if (existente != null) existente.id else {
                // The boolean is true only for a fresh creation, so a name found after a failed
                // create is not counted. For example, two new items plus one recovered by lookup
                // returns 2.
                val (creado, era) = crearOEncontrar(nombre, fila.precio)
                if (era) creados++
                creado
            }
            resueltos[nombre.lowercase()] = id
            cambiarFila(fila.rowId) { f -> f.copy(articuloId = id) }
        }
        return creados
    }

    /**
     * Crea el artículo con defaults. Si la creación falla, busca uno existente con ese
     * nombre y lo reutiliza; si no lo hay, relanza el error.
     * Devuelve el id y si se creó uno nuevo o se encontró uno existente.
     */
    private suspend fun crearOEncontrar(nombre: String, precio: Double): Pair<Int, Boolean> {
        val campos = linkedMapOf(
            "es_producto" to "1",
            "es_base" to "0", "es_elaborado" to "0", "es_insumo" to "0",
            "nombre" to nombre,
            "categoria" to "",
            "unidad" to "UND",
            "costo" to "0",
            "precio_venta" to java.math.BigDecimal.valueOf(precio)
                .setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
            "referencia" to "",
            "cantidad_por_unidad" to "1",
            "merma_pct" to "0",
            "existencia" to "0",
            "existencia_minima" to "0",
            "service_area" to "",
            "impuesto_tipo" to "no",
            "activo" to "1",
            "espreparado" to "0", "rendimiento_porciones" to "1", "tiempo_preparacion_min" to "0",
            "equipo_preparacion" to "", "modo_preparacion" to "",
            "mostrar_en_carta" to "0", "orden_carta" to "0", "descripcion_carta" to ""
        )
        // A failed create falls back to a lookup by name. If the lookup also fails or finds
        // nothing, the original create error is rethrown.
        return try {
            CrearArticuloApi.crear(campos, null).id to true
        } catch (e: CrearArticuloApi.ApiException) {
            val encontrado = runCatching { CrearArticuloApi.buscarPorNombre(nombre) }.getOrNull()
            if (encontrado != null) encontrado.id to false else throw e
        }
    }

    private fun datos() = DatosCotizacion(
        clienteNombre = clienteNombre.trim(),
        clienteTelefono = clienteTelefono.trim(),
        clienteDocumento = clienteDocumento.trim(),
        personaId = personaId,
        eventoNombre = eventoNombre.trim(),
        eventoFecha = eventoFecha?.toString(),
        eventoLugar = eventoLugar.trim(),
        eventoPersonas = eventoPersonas.trim(),
        validezDias = validezTexto.toIntOrNull() ?: 15,
        descuento = descuento,
        notas = notas.trim(),
        lineas = filas.map {
            LineaCotizacion(
                articuloId = it.articuloId,
                descripcion = it.descripcion.trim(),
                cantidad = Math.round(it.cantidad * 100) / 100.0,
                precio = it.precio,
                total = it.total
            )
        }
    )
}
