/*
 * Sends two JSON POST requests to the server: one checks an identity document against a name, the
 * other creates a person. Each public call switches to the IO dispatcher, builds its request with
 * post and hands it to pedir. pedir runs the request synchronously and returns the parsed reply
 * only when its "ok" field is true. Every failure is raised as ApiException.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * API ligera para registrar personas: valida el documento y crea la persona.
 * Reusa el cuerpo y el parseo de ActualizarPersonaApi.
 */
object RegistrarPersonaApi {

    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * rechazado is true only when the server answered but refused, so callers can tell that apart
     * from connection or parsing failures.
     */
    class ApiException(message: String, val rechazado: Boolean = false) : Exception(message)

    /** POST /api/personas/validar_documento: valida el documento contra el nombre dado. */
    suspend fun validarDocumento(tipoDocumento: String, numero: String, nombre: String): ValidacionDocumento =
        withContext(Dispatchers.IO) {
            val json = pedir(post(
                "/api/personas/validar_documento",
                JSONObject().put("tipo_documento", tipoDocumento).put("numero", numero).put("nombre", nombre),
            ))
            ValidacionDocumento(
                resultado = json.optString("resultado"),
                numero = texto(json, "numero"),
                nombre = texto(json, "nombre"),
                correo = texto(json, "correo"),
                coincide = json.optBoolean("coincide", false),
                dvEscrito = texto(json, "dv_escrito"),
            )
        }

    /** POST /api/personas/ — crea la persona; devuelve la persona creada parseada. */
    suspend fun crear(p: PersonaFicha): PersonaFicha =
        withContext(Dispatchers.IO) {
            // The reply must contain a "persona" object; if it is absent, getJSONObject throws a
            // JSONException that is not wrapped in ApiException.
            val json = pedir(post("/api/personas/", ActualizarPersonaApi.cuerpoDe(p)))
            ActualizarPersonaApi.parsear(json.getJSONObject("persona"))
        }

    // ---- helpers ----

    private fun post(ruta: String, cuerpo: JSONObject): Request =
        Request.Builder()
            .url(FiushHttpClient.urlCompleta(ruta))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()

    private fun pedir(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val json = try {
            // use closes the response. A missing body is parsed as an empty string, which is not
            // valid JSON, so it ends in the unexpected-reply error.
            response.use { JSONObject(it.body?.string() ?: "") }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // A missing "ok" counts as false, so any reply without ok=true is treated as a rejection.
        if (!json.optBoolean("ok", false)) {
            val mensaje = json.optString("message").ifBlank { "No se pudo completar la operación." }
            throw ApiException(mensaje, rechazado = true)
        }
        return json
    }

    /**
     * Missing or JSON-null keys give an empty string. Any other value is stringified, so 123
     * becomes "123".
     */
    private fun texto(j: JSONObject, clave: String): String =
        if (j.has(clave) && !j.isNull(clave)) j.get(clave).toString() else ""
}
