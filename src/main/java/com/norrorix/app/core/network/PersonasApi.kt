/*
 * Wraps the backend's person/client REST endpoints as suspend functions that run blocking OkHttp
 * calls on the IO dispatcher. Each of the three calls builds a request from FiushHttpClient's base
 * URL and shared client, executes it, parses the body as a JSON object and checks its "ok" flag
 * before mapping records to Persona. Every failure they catch surfaces as LobbyApi.ApiException: a
 * network IOException sets sinRespuesta, while an unparseable body or ok=false carries a message.
 * The HTTP status code is never inspected, so success depends only on "ok".
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente HTTP para los endpoints REST de personas/clientes del backend.
 */
object PersonasApi {

    /** Descarga la lista de clientes (hasta [limite] registros). */
    suspend fun descargarTodas(limite: Int = 5000): List<Persona> = withContext(Dispatchers.IO) {
        // An empty "buscar" value applies no text filter, and "limit" caps how many records come
        // back, 5000 by default.
        val url = FiushHttpClient.urlCompleta("/api/personas/").toHttpUrl()
            .newBuilder()
            .addQueryParameter("buscar", "")
            .addQueryParameter("limit", limite.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        val response = try {
            // execute() blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // sinRespuesta=true marks that no response arrived at all, which separates connection
            // loss from errors reported by the server.
            throw LobbyApi.ApiException(
                message = "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true,
            )
        }

        val root = try {
            // A missing body becomes "", which the JSONObject constructor rejects, so it ends in
            // the same "unexpected response" error as malformed JSON.
            JSONObject(response.body?.string().orEmpty())
        } catch (_: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        // A missing "ok" counts as false, so any body without ok=true is treated as a failure even
        // when the HTTP status is 200.
        if (!root.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(
                message = root.optStringOrNull("message") ?: "Ocurrió un error inesperado.",
            )
        }

        // A missing "personas" array, or a record without an integer "id" or a "nombre", throws
        // JSONException from here rather than ApiException.
        val arr = root.getJSONArray("personas")
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // esCliente accepts several encodings: a Boolean is used as is, a number is true when
            // non-zero, and a string is true only for "1" or "true" in any case. For example, 2
            // gives true and "0" gives false, while an absent or JSON null value falls to else and
            // gives true.
            Persona(
                id        = obj.getInt("id"),
                nombre    = obj.getString("nombre"),
                nit       = obj.optStringOrNull("nit"),
                telefono  = obj.optStringOrNull("telefono"),
                direccion = obj.optStringOrNull("direccion"),
                esCliente = when (val v = obj.opt("escliente")) {
                    is Boolean -> v
                    is Number  -> v.toInt() != 0
                    is String  -> v == "1" || v.equals("true", ignoreCase = true)
                    else       -> true
                },
            )
        }
    }

    /**
     * Registra un nuevo cliente en el backend.
     * Endpoint: POST /api/personas/
     * Contrato: { nombre, telefono, direccion } → { ok, persona }
     */
    suspend fun crear(
        nombre: String,
        telefono: String?,
        direccion: String?,
    ): Persona = withContext(Dispatchers.IO) {

        val payload = JSONObject().apply {
            put("nombre", nombre)
            // A blank phone or address is left out of the payload entirely rather than sent as an
            // empty string.
            if (!telefono.isNullOrBlank())   put("telefono", telefono)
            if (!direccion.isNullOrBlank())  put("direccion", direccion)
        }

        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/personas/"))
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // ── Paso 2: Enviar y recibir ──────────────────────────────────────────
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException(
                message = "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true,
            )
        }

        // Paso 3: Parsear la respuesta
        val root = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (_: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        if (!root.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(
                message = root.optStringOrNull("message")
                    ?: "Ocurrió un error inesperado al registrar el cliente.",
            )
        }

        // ── Paso 4: Construir el nuevo Persona ───────────────────────────────
        val personaJson = root.optJSONObject("persona")
        // The server may omit "persona"; in that case a local copy is built from the inputs.
        return@withContext if (personaJson != null) {
            Persona(
                id        = personaJson.getInt("id"),
                nombre    = personaJson.getString("nombre"),
                nit       = personaJson.optStringOrNull("nit"),
                telefono  = personaJson.optStringOrNull("telefono"),
                direccion = personaJson.optStringOrNull("direccion"),
            )
        } else {
            // With no server record, id is set to 0, nit to null, and telefono and direccion keep
            // the caller's values, blank ones included, even though blank values were not sent.
            Persona(id = 0, nombre = nombre, nit = null, telefono = telefono, direccion = direccion)
        }
    }

    /**
     * Edita los datos de un cliente existente.
     * Endpoint: PUT /api/personas/{id}
     * Contrato: { nombre, telefono, direccion } → { ok, persona }
     * @throws LobbyApi.ApiException si falla la conexión o el servidor devuelve error.
     */
    suspend fun actualizar(id: Int, nombre: String, telefono: String?, direccion: String?): Persona = withContext(Dispatchers.IO) {
        // Construir el payload con los campos editables

        val payload = JSONObject().apply {
            put("nombre", nombre)
            // Unlike crear, only null is omitted here; an empty or blank string is put into the
            // payload as is.
            telefono?.let { put("telefono", it) }
            direccion?.let { put("direccion", it) }
        }

        // The id is interpolated into the path, so id 42 gives /api/personas/42.
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/personas/$id"))
            .put(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException(
                message = "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true,
            )
        }

        val root = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (_: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        if (!root.optBoolean("ok", false)) {
            // A message supplied by the server takes precedence; the fallback text is specific to
            // updates.
            throw LobbyApi.ApiException(
                message = root.optStringOrNull("message")
                    ?: "Ocurrió un error inesperado al actualizar el cliente.",
            )
        }

        val personaJson = root.optJSONObject("persona")
        return@withContext if (personaJson != null) {
            Persona(
                id        = personaJson.getInt("id"),
                nombre    = personaJson.getString("nombre"),
                nit       = personaJson.optStringOrNull("nit"),
                telefono  = personaJson.optStringOrNull("telefono"),
                direccion = personaJson.optStringOrNull("direccion"),
            )
        } else {
            // Without a returned record the caller's id is kept, unlike the 0 that crear uses, and
            // nit is reset to null.
            Persona(id = id, nombre = nombre, nit = null, telefono = telefono, direccion = direccion)
        }
    }

    /** Devuelve el valor de [clave] como texto, o null si falta o es JSON null. */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null

}
