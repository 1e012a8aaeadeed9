/*
 * Sends expense requests to `/api/gastos` through FiushHttpClient, always on the IO dispatcher:
 * listar sends a GET with optional date parameters, crear POSTs a JSON body, and eliminar sends a
 * DELETE by id. Every request goes through ejecutar, which turns connection failures, unreadable
 * bodies and replies without `ok` true into ApiException and returns the parsed JSON. listar and
 * crear then map each gasto object through parsear.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente directo de `/api/gastos`.
 */
object GastosApi {
    private const val BASE = "/api/gastos"

    /**
     * sinRespuesta is set only when the call itself threw IOException; codigo holds the server's
     * `codigo` field when a non-ok reply includes one.
     */
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        val codigo: String? = null,
    ) : Exception(message)

    /** Lista los gastos del periodo + total + total del subconjunto en efectivo. */
    suspend fun listar(desde: String?, hasta: String?): ListaGastos = withContext(Dispatchers.IO) {
        /**
         * A null desde or hasta leaves that parameter out instead of sending it empty.
         */
        val url = FiushHttpClient.urlCompleta("$BASE/").toHttpUrl().newBuilder()
            .apply {
                if (desde != null) addQueryParameter("desde", desde)
                if (hasta != null) addQueryParameter("hasta", hasta)
            }
            .build()
        val json = ejecutar(Request.Builder().url(url).get().build())
        val arr = json.optJSONArray("gastos")
        val lista = buildList {
            // A missing `gastos` array gives an empty list, and entries that are not objects are
            // skipped.
            for (i in 0 until (arr?.length() ?: 0)) {
                arr?.optJSONObject(i)?.let { add(parsear(it)) }
            }
        }
        ListaGastos(
            gastos = lista,
            total = json.optDouble("total", 0.0).takeIf { !it.isNaN() } ?: 0.0,
            totalEfectivo = json.optDouble("totalEfectivo", 0.0).takeIf { !it.isNaN() } ?: 0.0,
        )
    }

    suspend fun crear(concepto: String, monto: Double, metodo: String, nota: String?): Gasto =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("concepto", concepto)
                .put("monto", monto)
                .put("metodo", metodo)
                .put("nota", nota)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("$BASE/"))
                .post(body)
                .build()
            val json = ejecutar(request)
            // A reply that lacks `gasto` makes getJSONObject throw JSONException, not
            // ApiException.
            parsear(json.getJSONObject("gasto"))
        }

    suspend fun eliminar(id: Int) {
        withContext(Dispatchers.IO) {
            ejecutar(
                Request.Builder()
                    .url(FiushHttpClient.urlCompleta("$BASE/$id"))
                    .delete()
                    .build(),
            )
            // Returning Unit discards the reply JSON; only the failure paths in ejecutar matter
            // here.
            Unit
        }
    }

    /**
     * id is required, since getInt throws when it is absent, while blank nota or usuario become
     * null.
     */
    private fun parsear(g: JSONObject) = Gasto(
        id = g.getInt("id"),
        concepto = g.optString("concepto"),
        monto = g.optDouble("monto", 0.0).takeIf { !it.isNaN() } ?: 0.0,
        metodo = g.optString("metodo"),
        nota = g.optStringOrNull("nota")?.takeIf { it.isNotBlank() },
        usuario = g.optStringOrNull("usuario")?.takeIf { it.isNotBlank() },
        creadoEn = g.optStringOrNull("creadoEn"),
    )

    /** Si la respuesta no trae `ok`, lanza ApiException. */
    private fun ejecutar(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            // The HTTP status is never read: a reply with an error status but `ok` true passes,
            // and an empty body fails to parse and is reported as unexpected.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                json.optStringOrNull("message") ?: "Ocurrió un error inesperado.",
                codigo = json.optStringOrNull("codigo"),
            )
        }
        return json
    }

    /**
     * Checking has and isNull first returns null for a JSON null instead of the text "null".
     */
    @Throws(JSONException::class)
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null

    private val JSON = "application/json; charset=utf-8".toMediaType()
}
