/*
 * Talks to the server's person endpoints to search people, read one person and send edits by
 * PATCH, returning parsed PersonaFicha values. Each public call switches to the IO dispatcher,
 * builds an OkHttp request on a URL from FiushHttpClient and passes it to pedir. pedir turns
 * connection failures, unparsable bodies and replies without a true "ok" flag into ApiException
 * with a readable message. cuerpoDe and parsear are the two directions of the JSON mapping, and
 * parsear's lenient readers turn missing or null fields into empty text or false.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente REST de directorio de personas: buscar, obtener y actualizar en el
 * servidor (/api/personas/). Las mutaciones se aplican en el servidor y la
 * respuesta devuelve el estado de la persona.
 */
object ActualizarPersonaApi {

    /** Error funcional legible. */
    class ApiException(message: String) : Exception(message)

    /** Busca personas por texto. Hasta 20 resultados. */
    suspend fun buscar(texto: String): List<PersonaFicha> = withContext(Dispatchers.IO) {
        /**
         * The HttpUrl builder encodes the search text as a query parameter, and the result count
         * is fixed at 20.
         */
        val url = FiushHttpClient.urlCompleta("/api/personas/").toHttpUrl().newBuilder()
            .addQueryParameter("buscar", texto)
            .addQueryParameter("limit", "20")
            .build()
        val body = pedir(Request.Builder().url(url).get().build())
        /**
         * A reply with no "personas" array gives an empty list rather than an error.
         */
        val arreglo = body.optJSONArray("personas") ?: JSONArray()
        (0 until arreglo.length()).map { parsear(arreglo.getJSONObject(it)) }
    }

    /** Lee los datos completos de una persona desde el servidor. */
    suspend fun obtener(id: Int): PersonaFicha = withContext(Dispatchers.IO) {
        val body = pedir(
            Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/personas/$id"))
                .get()
                .build(),
        )
        // A missing "persona" object throws JSONException here, outside pedir, so it does not
        // arrive as ApiException.
        parsear(body.getJSONObject("persona"))
    }

    /**
     * Actualiza la persona en el servidor y devuelve el estado
     * tras aplicarla.
     */
    suspend fun guardar(p: PersonaFicha): PersonaFicha = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/personas/${p.id}"))
            .patch(cuerpoDe(p).toString().toRequestBody(JSON))
            .build()
        val body = pedir(request)
        // Returns the state the server sends back, not the object that was passed in.
        parsear(body.getJSONObject("persona"))
    }

    @Suppress("DEPRECATION")
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Cuerpo JSON del PATCH. */
    internal fun cuerpoDe(p: PersonaFicha): JSONObject {
        val fiscal = JSONObject()
        // Sends the set as an object with every entry marked true; for example, {a, b} becomes
        // {"a":true,"b":true}.
        p.fiscal.forEach { fiscal.put(it, true) }
        return JSONObject()
            .put("tipo", p.tipo)
            .put("tipo_documento", p.tipoDocumento)
            .put("nit", p.nit)
            .put("nombre", p.nombre)
            .put("nombre_comercial", p.nombreComercial)
            .put("direccion", p.direccion)
            .put("telefono", p.telefono)
            .put("email", p.email)
            .put("municipio", p.municipio)
            .put("escliente", p.esCliente)
            .put("esproveedor", p.esProveedor)
            .put("credito", p.credito)
            .put("fiscal", fiscal)
    }

    /** Ejecuta la petición con el cliente central y devuelve el JSON de éxito. */
    private fun pedir(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // IOException covers network errors while executing the call; the caught exception is
            // not attached to the new one.
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val json = try {
            // use closes the response even when parsing fails; a null body becomes "", which
            // JSONObject rejects, so it ends in the unexpected-reply message.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // The HTTP status is never checked, only the body's flag, and a missing "ok" counts as
        // failure.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                json.optString("message").ifBlank { "No se pudo completar la operación." },
            )
        }
        return json
    }

    /**
     * Only "id" is required: getInt throws when it is absent, while other fields fall back to 0,
     * "" or false.
     */
    internal fun parsear(p: JSONObject): PersonaFicha {
        // Keeps only keys whose value bool reads as true; for example, {"x":1,"y":"0"} gives
        // {"x"}.
        val fiscalJson = p.optJSONObject("fiscal")
        return PersonaFicha(
            id = p.getInt("id"),
            tipo = p.optInt("tipo", 0),
            tipoDocumento = p.texto("tipo_documento"),
            nit = p.texto("nit"),
            nombre = p.texto("nombre"),
            nombreComercial = p.texto("nombre_comercial"),
            direccion = p.texto("direccion"),
            telefono = p.texto("telefono"),
            email = p.texto("email"),
            municipio = p.texto("municipio"),
            esCliente = p.bool("escliente"),
            esProveedor = p.bool("esproveedor"),
            credito = p.bool("credito"),
            fiscal = fiscalJson?.keys()?.asSequence()?.filter { k -> fiscalJson.bool(k) }?.toSet()
                ?: emptySet(),
        )
    }

    /**
     * Non-string values are turned into text, so a numeric nit 123 becomes "123", and JSON null
     * becomes "".
     */
    private fun JSONObject.texto(clave: String): String =
        if (has(clave) && !isNull(clave)) get(clave).toString() else ""

    /** Acepta booleanos, números (distinto de 0) y texto ("1" o "true"). */
    private fun JSONObject.bool(clave: String): Boolean = when (val v = opt(clave)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> false
    }
}
