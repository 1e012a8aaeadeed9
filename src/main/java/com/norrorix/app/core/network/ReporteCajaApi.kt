/*
 * Fetches a cash report for a date range and converts its JSON into a ReporteCaja. obtener builds
 * the query URL and runs the call on the IO dispatcher. It turns connection and parse failures
 * into LobbyApi.ApiException, checks the ok flag, and passes the reporte object to parsearReporte.
 */
package com.norrorix.app.core.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

object ReporteCajaApi {
    /**
     * Obtiene el reporte de caja del rango [desde]–[hasta] desde /api/reporte_caja/.
     */
    suspend fun obtener(desde: String, hasta: String): ReporteCaja = withContext(Dispatchers.IO) {
        // addQueryParameter percent-encodes desde and hasta, so the date text is sent as literal
        // values.
        val baseUrl = "${FiushHttpClient.urlCompleta("/api/reporte_caja/")}"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("desde", desde)
            .addQueryParameter("hasta", hasta)
            .build()
        val request = Request.Builder().url(baseUrl).get().build()
        val response = try {
            // execute blocks until a response arrives, which is why the body runs inside
            // withContext(Dispatchers.IO).
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (_: IOException) {
            // sinRespuesta = true marks the case where no server response was received at all.
            throw LobbyApi.ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val body = try {
            // A missing body becomes an empty string, which JSONObject rejects, so it gets the
            // same error as malformed JSON.
            val texto = response.body?.string().orEmpty()
            JSONObject(texto)
        } catch (_: Exception) {
            throw LobbyApi.ApiException("El servidor respondió de forma inesperada.")
        }
        // The HTTP status is not read here; success depends only on ok, and a missing ok counts as
        // failure.
        if (!body.optBoolean("ok", false)) {
            throw LobbyApi.ApiException(body.optString("message", "Ocurrió un error inesperado."))
        }
        // A missing reporte or missing required keys inside it surface as JSONException, not
        // ApiException.
        parsearReporte(body.getJSONObject("reporte"))
    }

    /**
     * Keys read with get* are required and throw when absent; opt* fields fall back to 0, false or
     * "neutro".
     */
    internal fun parsearReporte(json: JSONObject): ReporteCaja {
        val efectivo = json.getJSONObject("efectivo")
        val flujoJson = json.getJSONArray("flujo")
        // Rows keep the server's array order, and an empty array gives an empty list.
        val flujo = (0 until flujoJson.length()).map { indice ->
            val fila = flujoJson.getJSONObject(indice)
            FilaFlujoCaja(
                clave = fila.getString("clave"),
                valor = fila.optDouble("valor", 0.0),
                signo = fila.optString("signo", "neutro"),
                pendiente = fila.optBoolean("pendiente", false),
            )
        }
        val porMetodoJson = json.getJSONArray("porMetodo")
        val porMetodo = (0 until porMetodoJson.length()).map { indice ->
            val metodo = porMetodoJson.getJSONObject(indice)
            FilaMetodoCaja(
                slug = metodo.getString("slug"),
                nombre = metodo.getString("nombre"),
                esEfectivo = metodo.optBoolean("esEfectivo", false),
                movimientos = metodo.optInt("movimientos", 0),
                apertura = metodo.optDouble("apertura", 0.0),
                entradas = metodo.optDouble("entradas", 0.0),
                salidas = metodo.optDouble("salidas", 0.0),
                neto = metodo.optDouble("neto", 0.0),
                cierre = metodo.optDouble("cierre", 0.0),
            )
        }
        val pendientesJson = json.optJSONArray("pendientes")
        // pendientes is the only optional array, so when it is absent the result is an empty list.
        val pendientes = pendientesJson?.let { arreglo ->
            (0 until arreglo.length()).map { arreglo.getString(it) }
        } ?: emptyList()
        return ReporteCaja(
            desde = json.getString("desde"),
            hasta = json.getString("hasta"),
            efectivoInicial = efectivo.optDouble("inicial", 0.0),
            efectivoEntradas = efectivo.optDouble("entradas", 0.0),
            efectivoSalidas = efectivo.optDouble("salidas", 0.0),
            totalEnCaja = efectivo.optDouble("totalEnCaja", 0.0),
            aEntregar = efectivo.optDouble("aEntregar", 0.0),
            flujo = flujo,
            porMetodo = porMetodo,
            turnos = json.optInt("turnos", 0),
            pendientes = pendientes,
        )
    }
}
