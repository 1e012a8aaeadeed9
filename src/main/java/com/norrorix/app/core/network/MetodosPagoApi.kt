package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Cliente para [GET /api/metodos_pago/].
 *
 * Devuelve los métodos de pago de la instancia; si la lista llega vacía se usa
 * [METODOS_POR_DEFECTO].
 */
object MetodosPagoApi {

    /**
     * Lista de respaldo: efectivo y transferencia.
     */
    val METODOS_POR_DEFECTO: List<MetodoPago> = listOf(
        // Ids negativos para no chocar con los ids reales.
        MetodoPago(-1, "Efectivo", "efectivo"),
        MetodoPago(-2, "Transferencia", "transferencia"),
    )

    /**
     * Trae la lista de métodos de pago de la instancia.
     *
     * @throws LobbyApi.ApiException con un mensaje legible (sin conexión, respuesta
     *         inesperada o error informado por el servidor).
     */
    suspend fun listar(): List<MetodoPago> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/metodos_pago/"))
            .get()
            .build()

        val response = try {
            // execute() blocks the thread until the server answers, which is why the whole call
            // runs on Dispatchers.IO.
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            // Only connection failures are marked retryable; the parse and server errors below are
            // not.
            throw LobbyApi.ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true,
            )
        }

        val json = try {
            // A missing or non-JSON body ends in the catch below.
            JSONObject(response.body?.string().orEmpty())
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        // Success depends only on the "ok" field, not on the HTTP status; a body without it counts
        // as an error.
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message", "Ocurrió un error inesperado."))
        }

        // Mapear el array JSON a List<MetodoPago>.
        val arr = json.getJSONArray("metodos")
        val metodos = mutableListOf<MetodoPago>()
        for (i in 0 until arr.length()) {
            // Missing or wrongly typed fields throw JSONException, which is not wrapped in
            // ApiException.
            val obj = arr.getJSONObject(i)
            metodos.add(
                MetodoPago(
                    id = obj.getInt("id"),
                    nombre = obj.getString("nombre"),
                    slug = obj.getString("slug"),
                )
            )
        }
        // Lista vacía → caer a la lista fija, no a un switch sin opciones.
        metodos.ifEmpty { METODOS_POR_DEFECTO }
    }
}
