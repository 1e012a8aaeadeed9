package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alta de una nueva ficha de artículo en el servidor (POST /api/articulos/) y
 * búsqueda de una ficha existente por nombre. Todas las llamadas van al
 * servidor, sin caché local.
 */
object CrearArticuloApi {

    /** Un fallo de red o un rechazo del servidor: `sinRespuesta` marca que no
     *  hubo una respuesta utilizable (red caída o cuerpo ilegible) y `rechazado`
     *  que el servidor contestó con `ok = false`. */
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        val rechazado: Boolean = false,
    ) : Exception(message)

    /**
     * [campos] se envían tal cual como partes de un formulario multipart;
     * [foto] es opcional. Devuelve el artículo ya creado, con su id real.
     */
    suspend fun crear(
        campos: Map<String, String>,
        foto: ByteArray?,
    ): ArticuloCreado = withContext(Dispatchers.IO) {
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for ((clave, valor) in campos) addFormDataPart(clave, valor)
            // The part is always labelled image/jpeg and foto.jpg, whatever the bytes contain.
            if (foto != null) {
                addFormDataPart(
                    "foto", "foto.jpg",
                    foto.toRequestBody("image/jpeg".toMediaType()),
                )
            }
        }.build()
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/articulos/"))
            .post(multipart)
            .build()
        val json = pedir(request).getJSONObject("articulo")
        CrearArticuloApi.parsear(json)
    }

    /**
     * ¿Ya hay una ficha con este [nombre]? Consulta GET /api/articulos/ filtrando
     * por nombre, incluyendo los inactivos (`solo_activos=0`). Como el resultado
     * puede traer coincidencias parciales, se elige la primera cuyo nombre sea
     * igual, sin distinguir mayúsculas ni espacios en los extremos.
     */
    suspend fun buscarPorNombre(nombre: String): ArticuloCreado? = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("/api/articulos/").toHttpUrl().newBuilder()
            .addQueryParameter("buscar", nombre)
            .addQueryParameter("solo_activos", "0")
            .addQueryParameter("limit", "20")
            .build()
        // A response without "articulos" is treated as empty, so the result is null. Only the
        // up-to-20 returned rows are compared.
        val articulos = pedir(Request.Builder().url(url).get().build())
            .optJSONArray("articulos") ?: JSONArray()
        (0 until articulos.length()).map { articulos.getJSONObject(it).let { o -> parsear(o) } }
            .firstOrNull { it.nombre.trim().equals(nombre.trim(), ignoreCase = true) }
    }

    /** Devuelve la respuesta ya parseada. Un fallo de red o un rechazo del
     *  servidor salen como [ApiException]. */
    private fun pedir(request: Request): JSONObject {
        val respuesta = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            // use closes the response even when parsing fails; a null body becomes an empty
            // string, which JSONObject rejects and is reported as sinRespuesta.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.", sinRespuesta = true)
        }
        // A missing or non-boolean "ok" counts as a rejection, so only an explicit true lets the
        // response through, whatever the HTTP status.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                json.optString("message").ifBlank { "No se pudo completar la acción." },
                rechazado = true,
            )
        }
        return json
    }

    /**
     * id is required, so getInt throws JSONException instead of ApiException when it is missing;
     * nombre falls back to "" when absent or null.
     */
    private fun parsear(json: JSONObject): ArticuloCreado = ArticuloCreado(
        id = json.getInt("id"),
        nombre = if (json.has("nombre") && !json.isNull("nombre")) json.getString("nombre") else "",
        esProducto = json.bool("es_producto"),
        esElaborado = json.bool("es_elaborado"),
    )

    /**
     * Accepts the forms the server may send: 2 and "true" give true, while "0", null or a missing
     * key give false.
     */
    private fun JSONObject.bool(key: String): Boolean = when (val v = opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> false
    }
}
