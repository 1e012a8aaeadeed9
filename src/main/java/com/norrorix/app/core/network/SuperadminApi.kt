/*
 * Calls the super admin endpoints with URLs from FiushHttpClient and its shared client, running
 * each call on the IO dispatcher. Each public function builds an OkHttp request and hands it to
 * ejecutar, which turns failures into ApiException with a user-facing message. listarTenants maps
 * the returned array through parsearTenant, and entrarATenant ignores the body.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente de los endpoints del super admin. Se apoya en el [FiushHttpClient]
 * para construir las URL y ejecutar las peticiones.
 */
object SuperadminApi {

    /** Error con un mensaje legible para mostrar al usuario. */
    class ApiException(message: String) : Exception(message)

    /** GET /api/superadmin/tenants */
    suspend fun listarTenants(): List<TenantResumen> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/superadmin/tenants"))
            .get()
            .build()
        val respuesta = ejecutar(request)
        /**
         * Tenants are parsed in array order, so the list keeps the server's ordering.
         */
        val lista = respuesta.getJSONArray("tenants")
        (0 until lista.length()).map { parsearTenant(lista.getJSONObject(it)) }
    }

    /** POST /api/superadmin/tenants/{id}/entrar */
    suspend fun entrarATenant(tenantId: Int) = withContext(Dispatchers.IO) {
        // The POST carries an empty body with no media type, because the tenant id travels in the
        // path.
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/superadmin/tenants/$tenantId/entrar"))
            .post("".toRequestBody(null))
            .build()
        ejecutar(request)
        // Returning Unit keeps the function's result from being the JSONObject from ejecutar.
        Unit
    }

    // --- internos ------------------------------------------------------------

    internal fun parsearTenant(json: JSONObject) = TenantResumen(
        id = json.getInt("id"),
        nombre = json.getString("nombre"),
        negocioNombre = json.getString("negocioNombre"),
        contactoNombre = json.optString("contactoNombre"),
        plan = json.optString("plan"),
        activo = json.optBoolean("activo", true),
    )

    /** Ejecuta la petición y devuelve el JSON; lanza [ApiException] ante un fallo. */
    internal fun ejecutar(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (_: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val json = try {
            // A missing body becomes an empty string, which JSONObject rejects, so it ends in the
            // unexpected-response error.
            val cuerpo = response.body?.string().orEmpty()
            JSONObject(cuerpo)
        } catch (_: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        // A missing ok counts as false, so only an explicit ok=true succeeds.
        if (!json.optBoolean("ok", false)) {
            // For {"ok":false,"message":null} the generic message is used instead of the text
            // "null".
            val mensaje = if (json.has("message") && !json.isNull("message")) {
                json.getString("message")
            } else {
                "Ocurrió un error inesperado."
            }
            throw ApiException(mensaje)
        }
        return json
    }
}
