/*
 * Both public calls run on the IO dispatcher and share one routine that posts the token as JSON to
 * a subscribe or unsubscribe path. It turns connection failures, unreadable bodies, or an ok flag
 * that is missing or false into ApiException.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registra y anula el aparato en el backend para las notificaciones push.
 */
object PushApi {

    /**
     * Carries a message meant for the user; each failure path in ejecutar throws this instead of
     * the underlying exception.
     */
    class ApiException(message: String) : Exception(message)

    private val JSON = "application/json; charset=utf-8".toMediaType()

    suspend fun suscribir(token: String) = withContext(Dispatchers.IO) {
        ejecutar("/api/push/subscribe", token)
    }

    suspend fun anular(token: String) = withContext(Dispatchers.IO) {
        ejecutar("/api/push/unsubscribe", token)
    }

    private fun ejecutar(ruta: String, token: String) {
        val cuerpo = JSONObject().put("token", token).toString()
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta(ruta))
            .post(cuerpo.toRequestBody(JSON))
            .build()

        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor.")
        }

        // A null body becomes an empty string, which fails to parse and so also raises the
        // unexpected-response error.
        val json = try {
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        if (!json.optBoolean("ok", false)) {
            // A non-null message from the server is preferred; otherwise a fixed fallback is used.
            val mensaje = if (json.has("message") && !json.isNull("message")) {
                json.getString("message")
            } else {
                "No se pudo registrar el aparato para notificaciones."
            }
            throw ApiException(mensaje)
        }
    }
}
