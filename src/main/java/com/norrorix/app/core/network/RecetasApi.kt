package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lectura y escritura de las recetas (escandallos) contra el backend de
 * Fiush POS:
 *
 *   GET  /api/articulos/?tipo_articulo=producto,elaborado   (productos que se pueden recetar)
 *   GET  /api/articulos/?tipo_articulo=base,elaborado       (ingredientes del catálogo)
 *   GET  /api/articulos/{id}/receta                         (líneas de la receta)
 *   PUT  /api/articulos/{id}/receta                         (reemplazo de la receta)
 *
 * Cada función mapea la respuesta a la lista correspondiente o tira
 * [ApiException] con un mensaje legible.
 */
object RecetasApi {

    internal val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Error de comunicación o del servidor. [sinRespuesta] queda en `true`
     * cuando no se pudo conectar con el servidor o su respuesta no se pudo
     * leer; ver [guardar] para por qué esto importa en la escritura.
     */
    class ApiException(message: String, val sinRespuesta: Boolean = false) : Exception(message)

    /** Productos que se pueden recetar. */
    suspend fun productos(): List<ProductoReceta> = withContext(Dispatchers.IO) {
        // Only the first 5000 articles are requested. A row without an integer id throws
        // JSONException, not ApiException.
        val lista = pedir(get("/api/articulos/?buscar=&limit=5000&tipo_articulo=producto,elaborado"))
            .optJSONArray("articulos") ?: JSONArray()
        (0 until lista.length()).map { i ->
            val o = lista.getJSONObject(i)
            ProductoReceta(
                id = o.getInt("id"),
                nombre = texto(o, "nombre"),
                unidad = texto(o, "unidad"),
                precio = o.optDouble("precio_venta", 0.0),
                costo = o.optDouble("costo", 0.0),
                esProducto = bool(o, "es_producto"),
                esElaborado = bool(o, "es_elaborado"),
                tieneReceta = bool(o, "tiene_receta"),
                seleccionMultiple = if (o.has("receta_seleccion_multiple") && !o.isNull("receta_seleccion_multiple"))
                    bool(o, "receta_seleccion_multiple") else true
            )
        }
    }

    /** Catálogo completo de ingredientes base/elaborados. */
    suspend fun ingredientes(): List<IngredienteCatalogo> = withContext(Dispatchers.IO) {
        // Solo los artículos base y elaborado se ofrecen como ingredientes.
        val lista = pedir(get("/api/articulos/?buscar=&limit=5000&tipo_articulo=base,elaborado"))
            .optJSONArray("articulos") ?: JSONArray()
        (0 until lista.length()).map { i ->
            val o = lista.getJSONObject(i)
            IngredienteCatalogo(
                id = o.getInt("id"),
                nombre = texto(o, "nombre"),
                unidad = texto(o, "unidad"),
                costo = o.optDouble("costo", 0.0),
                cantidadPorUnidad = o.optDouble("cantidad_por_unidad", 1.0),
                mermaPct = o.optDouble("merma_pct", 0.0),
                existencia = o.optDouble("existencia", 0.0),
                existenciaMinima = o.optDouble("existencia_minima", 0.0)
            )
        }
    }

    /** Líneas de la receta de un artículo, en el orden que manda el servidor. */
    suspend fun receta(articuloId: Int): List<LineaReceta> = withContext(Dispatchers.IO) {
        val lista = pedir(get("/api/articulos/$articuloId/receta"))
            .optJSONArray("receta") ?: JSONArray()
        (0 until lista.length()).map { i ->
            val o = lista.getJSONObject(i)
            LineaReceta(
                ingredienteId = o.getInt("ingrediente_id"),
                nombre = texto(o, "nombre"),
                unidad = texto(o, "unidad"),
                cantidad = o.optDouble("cantidad", 0.0),
                tipoEnReceta = texto(o, "tipo_en_receta").ifBlank { "base" },
                precioAdicional = o.optDouble("precio_adicional", 0.0),
                costoUnitario = o.optDouble("costo_unitario", 0.0),
                cantidadPorUnidad = o.optDouble("cantidad_por_unidad", 1.0),
                mermaPct = o.optDouble("merma_pct", 0.0),
                existencia = o.optDouble("existencia", 0.0)
            )
        }
    }

    /**
     * Reemplaza la receta completa de un artículo: se manda siempre la
     * lista entera.
     *
     * Se reintenta una sola vez, con el mismo request, solo si la falla fue
     * de comunicación ([ApiException.sinRespuesta]). Un error informado por
     * el servidor (`ok` en falso) no se reintenta.
     */
    suspend fun guardar(articuloId: Int, lineas: List<LineaAGuardar>, seleccionMultiple: Boolean): JSONObject = withContext(Dispatchers.IO) {
        // An empty lineas list still sends an empty ingredientes array, because the whole recipe
        // is always replaced.
        val arr = JSONArray()
        lineas.forEach { l ->
            arr.put(JSONObject()
                .put("ingrediente_id", l.ingredienteId)
                .put("cantidad", l.cantidad)
                .put("tipo_en_receta", l.tipoEnReceta)
                // Solo los seleccionables llevan precio adicional; el resto va en 0.
                .put("precio_adicional", if (l.tipoEnReceta == "seleccionable") l.precioAdicional else 0.0))
        }
        val cuerpo = JSONObject()
            .put("ingredientes", arr)
            .put("seleccion_multiple", seleccionMultiple)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/articulos/$articuloId/receta"))
            .put(cuerpo.toString().toRequestBody(JSON))
            .build()
        try {
            pedir(request)
        } catch (e: ApiException) {
            // Resent only when sinRespuesta is true, which also covers an unreadable reply, so the
            // server may already have applied the first PUT. Because the body carries the whole
            // list, the resend asks for the same final recipe. A second failure propagates.
            if (e.sinRespuesta) pedir(request) else throw e
        }
    }

    // ---------- http ----------

    private fun get(ruta: String) =
        Request.Builder().url(FiushHttpClient.urlCompleta(ruta)).get().build()

    private fun pedir(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        // use closes the response even when parsing throws. An empty or missing body becomes "",
        // which is not valid JSON and so ends up as a sinRespuesta error.
        val json = try {
            response.use { r ->
                JSONObject(r.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            // Cuerpo ilegible o que no es JSON.
            throw ApiException("El servidor respondió de forma inesperada.", sinRespuesta = true)
        }
        // The HTTP status is never checked; only the ok flag decides. A reply without ok counts as
        // failure, and a blank message falls back to the generic text.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optString("message").ifBlank { "No se pudo completar la acción." })
        }
        return json
    }

    /**
     * Absent and JSON null both give "". Non-string values come back as their text form, so 5
     * gives "5".
     */
    internal fun texto(o: JSONObject, clave: String): String =
        if (o.has(clave) && !o.isNull(clave)) o.get(clave).toString() else ""

    /**
     * Numbers count as true when their integer part is non-zero, so 2 is true and 0.5 is false.
     * Strings count only as "1" or "true" in any case. Null, absent or any other value is false.
     */
    internal fun bool(o: JSONObject, clave: String): Boolean = when (val v = o.opt(clave)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> false
    }
}
