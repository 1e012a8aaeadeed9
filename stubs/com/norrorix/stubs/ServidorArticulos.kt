/*
 * Stand-in for the app's server: article endpoints (shared/server-api.md §K: create and update an
 * article with its photo, its recipe, categories, places, the stored photos and the inventory's
 * item card), on ServidorNorrorix's state. The catalogue list (GET /api/articulos/) is in the base.
 */
package com.norrorix.stubs

import com.norrorix.stubs.ServidorNorrorix.Articulo
import com.norrorix.stubs.ServidorNorrorix.ErrorApi
import com.norrorix.stubs.ServidorNorrorix.Peticion
import com.norrorix.stubs.ServidorNorrorix.Respuesta
import com.norrorix.stubs.ServidorNorrorix.Ruta
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** One line of a recipe: how much of an ingredient one unit of the product uses. */
internal class LineaRecetaStub(val ingredienteId: Int, val cantidad: Double, val tipo: String, val precioAdicional: Double)

/** The articles area: recipes by product id and the stored photos by article id. */
internal class EstadoArticulos(datos: ServidorNorrorix.Datos) {
    val recetas = mutableMapOf<Int, List<LineaRecetaStub>>()
    val fotos = mutableMapOf<Int, ByteArray>()

    init {
        // Seeded recipe: the grilled chicken breast uses chicken and rice.
        recetas[6] = listOf(LineaRecetaStub(9, 250.0, "base", 0.0), LineaRecetaStub(8, 150.0, "base", 0.0))
        datos.articulos.first { it.id == 6 }.tieneReceta = true
    }
}

internal fun ServidorNorrorix.articulosArea(): EstadoArticulos = datos.area("articulos") { EstadoArticulos(datos) }

internal fun ServidorNorrorix.rutasArticulos(): List<Ruta> = listOf(
    // Literal segments before the {id} patterns.
    Ruta("GET", "/api/articulos/categorias", publica = false) { _ ->
        articulosArea()
        ok("categorias" to JSONArray(datos.articulos.map { it.categoria.trim() }.filter { it.isNotEmpty() }.distinct().sorted()))
    },
    Ruta("GET", "/api/lugares", publica = false) { _ ->
        ok("lugares" to JSONArray(datos.articulos.map { it.serviceArea }.filter { it.isNotBlank() }.distinct().sorted().map { JSONObject().put("nombre", it) }))
    },
    Ruta("POST", "/api/articulos", publica = false) { p -> crearArticulo(p) },
    Ruta("GET", "/api/articulos/{id}", publica = false) { p -> ok("articulo" to articuloJson(articuloDe(p))) },
    Ruta("PATCH", "/api/articulos/{id}", publica = false) { p -> actualizarArticulo(p) },
    Ruta("GET", "/api/articulos/{id}/receta", publica = false) { p -> ok("receta" to recetaJson(articuloDe(p).id)) },
    Ruta("PUT", "/api/articulos/{id}/receta", publica = false) { p -> guardarReceta(p) },
    // The photo an article's urlimagen points at.
    Ruta("GET", "/api/articulos/{id}/foto", publica = false) { p ->
        val foto = articulosArea().fotos[p.entero("id")] ?: throw ErrorApi(404, "El artículo no tiene foto.")
        Respuesta(200, foto, "image/jpeg")
    },
)

private fun ServidorNorrorix.articuloDe(p: Peticion): Articulo {
    articulosArea()
    val id = p.entero("id")
    return datos.articulos.firstOrNull { it.id == id } ?: throw ErrorApi(404, "El artículo $id no existe.")
}

/** POST /api/articulos/ (multipart): a new article; a name already used is refused. */
private fun ServidorNorrorix.crearArticulo(p: Peticion): Respuesta {
    articulosArea()
    val partes = partesMultipart(p)
    val campos = partes.filter { it.archivo == null }.associate { it.nombre to String(it.datos, Charsets.UTF_8) }
    val nombre = campos["nombre"].orEmpty().trim()
    if (nombre.isEmpty()) throw ErrorApi(400, "El nombre es obligatorio.")
    exigirNombreLibre(nombre, null)
    val articulo = Articulo(datos.siguienteId("articulo", desde = datos.articulos.maxOf { it.id } + 1), nombre, "", 0.0, 0.0)
    aplicarCampos(articulo, campos)
    datos.articulos += articulo
    guardarFoto(articulo, partes)
    avisarCambio(articulo, "articulo_creado", p)
    return ok("articulo" to articuloJson(articulo))
}

/** PATCH /api/articulos/{id} (multipart): only the parts sent change. */
private fun ServidorNorrorix.actualizarArticulo(p: Peticion): Respuesta {
    val articulo = articuloDe(p)
    val partes = partesMultipart(p)
    val campos = partes.filter { it.archivo == null }.associate { it.nombre to String(it.datos, Charsets.UTF_8) }
    campos["nombre"]?.trim()?.let { nombre ->
        if (nombre.isEmpty()) throw ErrorApi(400, "El nombre es obligatorio.")
        exigirNombreLibre(nombre, articulo.id)
    }
    aplicarCampos(articulo, campos)
    guardarFoto(articulo, partes)
    avisarCambio(articulo, "articulo_actualizado", p)
    return ok("articulo" to articuloJson(articulo))
}

private fun ServidorNorrorix.exigirNombreLibre(nombre: String, propio: Int?) {
    if (datos.articulos.any { it.id != propio && normalizar(it.nombre.trim()) == normalizar(nombre) }) {
        throw ErrorApi(409, "Ya existe un artículo con el nombre «$nombre».")
    }
}

private fun ServidorNorrorix.aplicarCampos(a: Articulo, c: Map<String, String>) {
    fun num(clave: String, asignar: (Double) -> Unit) { c[clave]?.trim()?.replace(',', '.')?.toDoubleOrNull()?.let(asignar) }
    fun bool(clave: String, asignar: (Boolean) -> Unit) { c[clave]?.let { asignar(siNo(it, false)) } }
    c["nombre"]?.let { a.nombre = it.trim() }
    c["categoria"]?.let { a.categoria = it.trim() }
    c["unidad"]?.let { a.unidad = it.trim() }
    c["referencia"]?.let { a.referencia = it.trim() }
    c["service_area"]?.let { a.serviceArea = it.trim() }
    c["impuesto_tipo"]?.let { a.impuestoTipo = it.trim().ifEmpty { "no" } }
    c["equipo_preparacion"]?.let { a.equipoPreparacion = it }
    c["modo_preparacion"]?.let { a.modoPreparacion = it }
    c["descripcion_carta"]?.let { a.descripcionCarta = it }
    bool("es_producto") { a.esProducto = it }
    bool("es_base") { a.esBase = it }
    bool("es_elaborado") { a.esElaborado = it }
    bool("es_insumo") { a.esInsumo = it }
    bool("activo") { a.activo = it }
    bool("espreparado") { a.espreparado = it }
    bool("mostrar_en_carta") { a.mostrarEnCarta = it }
    num("costo") { a.costo = it }
    num("precio_venta") { a.precioVenta = it }
    num("cantidad_por_unidad") { a.cantidadPorUnidad = it }
    num("merma_pct") { a.mermaPct = it }
    num("existencia") { a.existencia = it }
    num("existencia_minima") { a.existenciaMinima = it }
    num("rendimiento_porciones") { a.rendimientoPorciones = it }
    num("tiempo_preparacion_min") { a.tiempoPreparacionMin = it }
    num("orden_carta") { a.ordenCarta = it }
}

private fun ServidorNorrorix.guardarFoto(a: Articulo, partes: List<ParteMultipart>) {
    val foto = partes.firstOrNull { it.nombre == "foto" && it.archivo != null } ?: return
    articulosArea().fotos[a.id] = foto.datos
    a.urlimagen = "/api/articulos/${a.id}/foto"
}

/** The point of sale hears of the change with the article's catalogue state. */
private fun ServidorNorrorix.avisarCambio(a: Articulo, motivo: String, p: Peticion) {
    val estado = JSONObject().put("id", a.id).put("nombre", a.nombre).put("precio_venta", a.precioVenta).put("vendible", a.vendible)
    emitir("articulos_changed", JSONObject().put("reason", motivo).put("estado", estado), p.clienteId)
}

/** The recipe lines with each ingredient's current data (name, unit, cost, stock). */
private fun ServidorNorrorix.recetaJson(id: Int): JSONArray = JSONArray(
    articulosArea().recetas[id].orEmpty().mapNotNull { l ->
        val ing = datos.articulos.firstOrNull { it.id == l.ingredienteId } ?: return@mapNotNull null
        JSONObject()
            .put("ingrediente_id", ing.id)
            .put("nombre", ing.nombre)
            .put("unidad", ing.unidad)
            .put("cantidad", l.cantidad)
            .put("tipo_en_receta", l.tipo)
            .put("precio_adicional", l.precioAdicional)
            .put("costo_unitario", ing.costo)
            .put("cantidad_por_unidad", ing.cantidadPorUnidad)
            .put("merma_pct", ing.mermaPct)
            .put("existencia", ing.existencia)
    }
)

/** PUT /api/articulos/{id}/receta: replaces the whole recipe (the same body again gives the same result). */
private fun ServidorNorrorix.guardarReceta(p: Peticion): Respuesta {
    val articulo = articuloDe(p)
    val cuerpo = p.json()
    val ingredientes = cuerpo.optJSONArray("ingredientes") ?: JSONArray()
    val lineas = (0 until ingredientes.length()).map { i ->
        val o = ingredientes.getJSONObject(i)
        val ingId = o.optInt("ingrediente_id")
        if (datos.articulos.none { it.id == ingId }) throw ErrorApi(400, "El ingrediente $ingId no existe.")
        if (ingId == articulo.id) throw ErrorApi(400, "Un artículo no puede ser ingrediente de sí mismo.")
        val cantidad = o.optDouble("cantidad", 0.0)
        if (!(cantidad > 0.0)) throw ErrorApi(400, "La cantidad de cada ingrediente debe ser mayor que cero.")
        val tipo = o.optString("tipo_en_receta").ifBlank { "base" }
        LineaRecetaStub(ingId, cantidad, tipo, if (tipo == "seleccionable") o.optDouble("precio_adicional", 0.0) else 0.0)
    }
    articulosArea().recetas[articulo.id] = lineas
    articulo.tieneReceta = lineas.isNotEmpty()
    articulo.recetaSeleccionMultiple = cuerpo.optBoolean("seleccion_multiple", true)
    // A product with a recipe is a prepared one.
    if (lineas.isNotEmpty()) articulo.espreparado = true
    avisarCambio(articulo, "receta_guardada", p)
    return ok()
}

// --- Multipart --------------------------------------------------------------------------------

internal class ParteMultipart(val nombre: String, val archivo: String?, val datos: ByteArray)

/** The parts of a multipart/form-data body (boundary from the Content-Type header). */
internal fun partesMultipart(p: Peticion): List<ParteMultipart> {
    val tipo = p.cabeceras.getFirst("Content-Type").orEmpty()
    val limite = tipo.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() }
        ?: throw ErrorApi(400, "Se esperaba un formulario multipart.")
    // ISO-8859-1 keeps one char per byte, so the file bytes come back unchanged.
    val texto = String(p.cuerpo, Charsets.ISO_8859_1)
    return texto.split("--$limite").drop(1).filter { !it.startsWith("--") }.mapNotNull { bloque ->
        val cuerpo = bloque.removePrefix("\r\n")
        val corte = cuerpo.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val cabeceras = cuerpo.substring(0, corte)
        val disposicion = cabeceras.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: return@mapNotNull null
        val nombre = Regex("name=\"([^\"]*)\"").find(disposicion)?.groupValues?.get(1) ?: return@mapNotNull null
        val archivo = Regex("filename=\"([^\"]*)\"").find(disposicion)?.groupValues?.get(1)
        ParteMultipart(nombre, archivo, cuerpo.substring(corte + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

// --- Read-only, for the tests ------------------------------------------------------------------

/** The stand-in's article called [nombre], as the catalogue holds it (null if none). */
fun ServidorNorrorix.articuloLlamado(nombre: String): JSONObject? = candado.withLock {
    datos.articulos.firstOrNull { it.nombre == nombre }?.let { articuloJson(it) }
}

/** Sets the stock of the article called [nombre] (tests that need an article under its minimum). */
fun ServidorNorrorix.fijarExistencia(nombre: String, existencia: Double) = candado.withLock {
    datos.articulos.first { it.nombre == nombre }.existencia = existencia
}

/** How many articles the catalogue holds. */
fun ServidorNorrorix.cuantosArticulos(): Int = candado.withLock { datos.articulos.size }

/** The photo stored for the article called [nombre], or null. */
fun ServidorNorrorix.fotoDe(nombre: String): ByteArray? = candado.withLock {
    datos.articulos.firstOrNull { it.nombre == nombre }?.let { articulosArea().fotos[it.id] }
}

/** The recipe of the article called [nombre]: ingredient name → (cantidad, tipo, precio adicional). */
fun ServidorNorrorix.recetaDe(nombre: String): Map<String, Triple<Double, String, Double>> = candado.withLock {
    val a = datos.articulos.first { it.nombre == nombre }
    articulosArea().recetas[a.id].orEmpty().associate { l ->
        datos.articulos.first { it.id == l.ingredienteId }.nombre to Triple(l.cantidad, l.tipo, l.precioAdicional)
    }
}
