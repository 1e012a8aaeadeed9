/*
 * Wraps the server's article endpoints for the article editor: search, loading detail plus recipe,
 * categories, places, saving and photo download. All JSON calls go through pedir. pedir runs the
 * request on the shared client and turns connection errors, unreadable bodies or replies without
 * "ok": true into ApiException. parsear and its helpers texto and bool map the loose server JSON
 * onto ArticuloEditable with fixed defaults. Each public call is a suspend function that moves its
 * blocking OkHttp work onto Dispatchers.IO.
 */
package com.norrorix.app.core.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP del editor de artículos: busca artículos, carga el detalle
 * con su receta, guarda los cambios (multipart, con foto opcional) y
 * descarga la imagen. Los fallos de las peticiones se informan como
 * ApiException.
 */
object ActualizarArticuloApi {

    /**
     * Thrown only by pedir, with a message meant to be shown to the user as is.
     */
    class ApiException(message: String) : Exception(message)

    /** Busca artículos por texto (como máximo 20 resultados). */
    suspend fun buscar(texto: String): List<ArticuloBuscado> = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("/api/articulos/")
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("buscar", texto)
            .addQueryParameter("limit", "20")
            .build()
        val data = pedir(Request.Builder().url(url).get().build())
        /**
         * A reply with no "articulos" array gives an empty list rather than an error.
         */
        val arr = data.optJSONArray("articulos") ?: JSONArray()
        buildList {
            for (i in 0 until arr.length()) {
                // Each entry must be an object with an integer "id"; a missing "nombre" becomes an
                // empty string.
                val a = arr.getJSONObject(i)
                add(
                    ArticuloBuscado(
                        id = a.getInt("id"),
                        nombre = a.optString("nombre"),
                        precioVenta = a.optDouble("precio_venta", 0.0),
                    ),
                )
            }
        }
    }

    /** Detalle editable y receta del artículo, pedidos en paralelo. */
    suspend fun cargar(id: Int): CargaArticulo = coroutineScope {
        // Ambas peticiones se lanzan a la vez en el dispatcher de E/S.
        val detalleDef = async(Dispatchers.IO) { pedir(get("/api/articulos/$id")) }
        val recetaDef = async(Dispatchers.IO) { pedir(get("/api/articulos/$id/receta")) }

        // The await order does not change the fact that both requests run at once; if either pedir
        // throws, coroutineScope cancels the other and rethrows.
        val recetaData = recetaDef.await()
        val arr = recetaData.optJSONArray("receta") ?: JSONArray()
        val data = detalleDef.await()
        val a = data.getJSONObject("articulo")

        CargaArticulo(
            articulo = parsear(a),
            receta = buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        IngredienteVista(
                            nombre = o.optString("nombre"),
                            unidad = o.optString("unidad"),
                            cantidad = o.optDouble("cantidad", 0.0),
                        ),
                    )
                }
            },
        )
    }

    /** Categorías existentes, sin las vacías. */
    suspend fun categorias(): List<String> = withContext(Dispatchers.IO) {
        // Entries that are blank, null or not strings come out blank from optString and are
        // dropped by the filter below.
        val data = pedir(get("/api/articulos/categorias"))
        val arr = data.optJSONArray("categorias") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.optString(it).takeIf(String::isNotBlank) }
    }

    /** Nombres de los lugares existentes, sin los vacíos. */
    suspend fun lugares(): List<String> = withContext(Dispatchers.IO) {
        // Each entry must be a JSON object; only its "nombre" is kept, and blank names are
        // skipped.
        val data = pedir(get("/api/lugares/"))
        val arr = data.optJSONArray("lugares") ?: JSONArray()
        (0 until arr.length()).mapNotNull { arr.getJSONObject(it).optString("nombre").takeIf(String::isNotBlank) }
    }

    /**
     * Guarda los cambios con una petición PATCH multipart. [foto], si viene,
     * se envía como foto.jpg. Devuelve el artículo que responde el servidor.
     */
    suspend fun guardar(id: Int, campos: Map<String, String>, foto: ByteArray?): ArticuloEditable =
        withContext(Dispatchers.IO) {
            val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Every field is sent as a plain text form part, so callers must already have
            // formatted numbers and booleans as strings.
            campos.forEach { (k, v) -> mb.addFormDataPart(k, v) }
            if (foto != null) {
                mb.addFormDataPart("foto", "foto.jpg", foto.toRequestBody("image/jpeg".toMediaType()))
            }
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/articulos/$id"))
                .patch(mb.build())
                .build()
            // The reply must contain an "articulo" object, which is parsed the same way as in
            // cargar.
            parsear(pedir(request).getJSONObject("articulo"))
        }

    /** Descarga la imagen del artículo; null si no hay o no pudo cargar. */
    suspend fun descargarFoto(ruta: String): ByteArray? = withContext(Dispatchers.IO) {
        // A blank path returns null without making any request.
        if (ruta.isBlank()) return@withContext null
        // Paths that start with "http" are used as is; for example, "img/a.jpg" becomes
        // urlCompleta("/img/a.jpg").
        val url = if (ruta.startsWith("http")) ruta
        else FiushHttpClient.urlCompleta(if (ruta.startsWith("/")) ruta else "/$ruta")
        // Any exception, such as a network error or a bad URL, gives null, as does a non-2xx
        // status, so the caller never sees ApiException here.
        runCatching {
            FiushHttpClient.obtenerCliente().newCall(Request.Builder().url(url).get().build()).execute()
                .use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }

    // ---------- internos ----------

    private fun get(ruta: String) = Request.Builder().url(FiushHttpClient.urlCompleta(ruta)).get().build()

    /**
     * Blocking call; callers must run it off the main thread, as every public function here does.
     */
    private fun pedir(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val data = try {
            // use closes the response even when parsing fails; a missing body becomes "", which
            // JSONObject rejects, so it falls into the "unexpected" message.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // A reply counts as successful only with "ok": true; for example, {"ok": false, "message":
        // ""} raises the generic message.
        if (!data.optBoolean("ok", false)) {
            throw ApiException(data.optString("message").ifBlank { "No se pudo completar la acción." })
        }
        return data
    }

    /**
     * Missing numbers default to 0, except cantidad_por_unidad and rendimiento_porciones, which
     * default to 1. A NaN existencia_minima is forced to 0, and a blank impuesto_tipo becomes
     * "no".
     */
    private fun parsear(a: JSONObject): ArticuloEditable = ArticuloEditable(
        id = a.getInt("id"),
        nombre = texto(a, "nombre"),
        categoria = texto(a, "categoria"),
        esProducto = bool(a, "es_producto"),
        esBase = bool(a, "es_base"),
        esElaborado = bool(a, "es_elaborado"),
        esInsumo = bool(a, "es_insumo"),
        unidad = texto(a, "unidad"),
        costo = a.optDouble("costo", 0.0),
        precioVenta = a.optDouble("precio_venta", 0.0),
        referencia = texto(a, "referencia"),
        cantidadPorUnidad = a.optDouble("cantidad_por_unidad", 1.0),
        mermaPct = a.optDouble("merma_pct", 0.0),
        existencia = a.optDouble("existencia", 0.0),
        existenciaMinima = a.optDouble("existencia_minima", 0.0).let { if (it.isNaN()) 0.0 else it },
        lugar = texto(a, "service_area"),
        impuestoTipo = texto(a, "impuesto_tipo").ifBlank { "no" },
        activo = bool(a, "activo", default = true),
        preparado = bool(a, "espreparado"),
        rendimientoPorciones = a.optDouble("rendimiento_porciones", 1.0),
        tiempoPreparacionMin = a.optDouble("tiempo_preparacion_min", 0.0),
        equipoPreparacion = texto(a, "equipo_preparacion"),
        modoPreparacion = texto(a, "modo_preparacion"),
        mostrarEnCarta = bool(a, "mostrar_en_carta"),
        descripcionCarta = texto(a, "descripcion_carta"),
        ordenCarta = a.optDouble("orden_carta", 0.0),
        urlimagen = texto(a, "urlimagen"),
    )

    /**
     * Absent keys and JSON null both give "", so callers never receive the text "null".
     */
    private fun texto(o: JSONObject, clave: String) =
        if (o.has(clave) && !o.isNull(clave)) o.getString(clave) else ""

    /**
     * Accepts mixed encodings: true, 1 or "TRUE" give true; 0.5 truncates to 0 and gives false.
     * JSON null, a missing key or any other type returns default.
     */
    private fun bool(o: JSONObject, clave: String, default: Boolean = false): Boolean = when (val v = o.opt(clave)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> default
    }
}
