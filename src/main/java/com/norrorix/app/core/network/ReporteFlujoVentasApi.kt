/*
 * Fetches a sales-flow series from the server by hour, day or weekday and maps the JSON reply into
 * SerieFlujo and TramoFlujo values. The public functions only pick the mode and its query
 * parameters. obtener builds the URL, runs a blocking call on the IO dispatcher, and turns
 * network, parsing and "ok" failures into LobbyApi.ApiException.
 */
package com.norrorix.app.core.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import org.json.JSONObject

// Flujo de ventas.
// Llama a /api/reporte_flujo_ventas/ con modo=hora|dia|semana y devuelve la
// serie agregada.
object ReporteFlujoVentasApi {

    suspend fun porHora(fecha: String): SerieFlujo =
        obtener("hora", "fecha" to fecha)

    suspend fun porDia(desde: String, hasta: String): SerieFlujo =
        obtener("dia", "desde" to desde, "hasta" to hasta)

    suspend fun porDiaSemana(desde: String, hasta: String): SerieFlujo =
        obtener("semana", "desde" to desde, "hasta" to hasta)

    private suspend fun obtener(
        modo: String,
        vararg params: Pair<String, String>,
    ): SerieFlujo = withContext(Dispatchers.IO) {
        val urlBuilder = FiushHttpClient.urlCompleta("/api/reporte_flujo_ventas/")
            .toHttpUrl().newBuilder()
            .addQueryParameter("modo", modo)
        // The pairs are added after modo, so porDia("a", "b") yields modo=dia&desde=a&hasta=b.
        for ((k, v) in params) urlBuilder.addQueryParameter(k, v)
        val url = urlBuilder.build()
        val request = Request.Builder().url(url).get().build()

        val response = try {
            // execute() blocks the thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", true)
        }

        val json = try {
            // use closes the response even when parsing throws; a missing or empty body gives
            // JSONObject(""), which throws and ends up as the unexpected-reply error.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }

        // A missing ok counts as false, and a blank message falls back to the generic text.
        if (!json.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(json.optString("message").ifBlank { "Ocurrió un error inesperado." })
        }

        // Unlike the opt reads below, getJSONObject throws if serie is absent, and nothing here
        // catches it.
        val s = json.getJSONObject("serie")
        val arr = s.optJSONArray("buckets")
        val tot = s.optJSONObject("totales")
        // Missing, JSON null or empty fecha, desde and hasta become null.
        SerieFlujo(
            s.optString("modo", modo),
            buildList {
                for (i in 0 until (arr?.length() ?: 0)) {
                    // Entries that are not JSON objects are skipped.
                    val b = arr?.optJSONObject(i) ?: continue
                    // ventas and total default to 0, and dow is null when it is absent or JSON
                    // null.
                    add(
                        TramoFlujo(
                            b.optString("label"),
                            b.optInt("ventas", 0),
                            b.optDouble("total", 0.0),
                            if (b.has("dow") && !b.isNull("dow")) b.optInt("dow") else null,
                        ),
                    )
                }
            },
            tot?.optInt("ventas", 0) ?: 0,
            tot?.optDouble("total", 0.0) ?: 0.0,
            s.optString("fecha").takeIf { it.isNotEmpty() && !s.isNull("fecha") },
            s.optString("desde").takeIf { it.isNotEmpty() && !s.isNull("desde") },
            s.optString("hasta").takeIf { it.isNotEmpty() && !s.isNull("hasta") },
        )
    }
}
