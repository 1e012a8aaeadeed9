/*
 * Calls the delivery endpoints over HTTP on the IO dispatcher and turns their JSON replies into
 * Entrega, CierresAutomaticos and the objects inside them. Every request goes through ejecutar,
 * which runs it on the shared client and turns connection failures, unreadable bodies and replies
 * without a true "ok" into ApiException. Only listar retries, and only when the exception says no
 * reply arrived; the other calls pass every ApiException to the caller. The parsing helpers treat
 * a missing key and a JSON null the same way.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Cliente HTTP de las entregas a domicilio; usa el cliente compartido de FiushHttpClient.
object EntregasApi {

    // Reintentos automáticos cuando el servidor no responde. Solo aplica a "sin
    // respuesta", no a errores del servidor (el endpoint sí contestó y rechazó la acción).
    private const val REINTENTOS_RED = 5

    // Lista de entregas del servidor, con espera creciente entre reintentos de red.
    suspend fun listar(): List<Entrega> {
        // Counts attempts from 1. A retry happens while intento is at most 5, so there are up to 6
        // requests and 5 waits before the last exception is rethrown.
        var intento = 1
        while (true) {
            try {
                // The retry wait sits outside this IO block, so the block runs again on each
                // attempt.
                return withContext(Dispatchers.IO) {
                    val request = Request.Builder()
                        .url(FiushHttpClient.urlCompleta("/api/entregas"))
                        .get()
                        .build()
                    val json = ejecutar(request)
                    // A reply without "entregas" raises JSONException, not ApiException, so the
                    // loop does not retry it.
                    val array = json.getJSONArray("entregas")
                    (0 until array.length()).map { parsear(array.getJSONObject(it)) }
                }
            } catch (e: ApiException) {
                // Server-side rejections (sinRespuesta false) are rethrown at once, whatever the
                // attempt number.
                if (!e.sinRespuesta || intento > REINTENTOS_RED) throw e
                // Waits are 500 shl (intento - 1): 500, 1000, 2000, 4000 and 8000 ms. The 8000 cap
                // is only reached on the fifth wait, for 15.5 s in total.
                delay(minOf(8_000L, 500L shl (intento - 1)))
                intento++
            }
        }
    }

    // Solicita domiciliario para el domicilio y devuelve la entrega resultante.
    suspend fun llamar(domicilioId: Int): Entrega = withContext(Dispatchers.IO) {
        // OkHttp needs a body for POST, so an empty byte array is sent.
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId/domiciliario"))
            .post(ByteArray(0).toRequestBody())
            .build()

        // The "entrega" object is required; if it is missing, JSONException reaches the caller.
        parsear(ejecutar(request).getJSONObject("entrega"))
    }

    // Quita el domiciliario asignado al domicilio. `motivo` y `nota` solo se envían
    // si hay motivo; la nota se recorta a 255 caracteres.
    suspend fun cancelar(domicilioId: Int, motivo: String? = null, nota: String? = null) {
        withContext(Dispatchers.IO) {
            // With no motivo, cuerpo is null and the DELETE goes out with no body, so any nota is
            // dropped. Example: nota "  late  " is sent as "late".
            val cuerpo = motivo?.let {
                val json = JSONObject().put("motivo", it)
                if (nota != null && nota.isNotBlank()) {
                    json.put("nota", nota.trim().take(255))
                }
                json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
            }
            val request = Request.Builder()
                .url(FiushHttpClient.urlCompleta("/api/domicilios/$domicilioId/domiciliario"))
                .delete(cuerpo)
                .build()

            ejecutar(request)
        }
    }

    // Domicilios cerrados automáticamente entre `desde` y `hasta`.
    suspend fun cierres(desde: String, hasta: String): CierresAutomaticos =
        withContext(Dispatchers.IO) {
            // The HttpUrl builder encodes desde and hasta. If urlCompleta returns an invalid URL,
            // toHttpUrl throws IllegalArgumentException.
            val urlConParams = FiushHttpClient.urlCompleta("/api/entregas/cierres")
                .toHttpUrl().newBuilder()
                .addQueryParameter("desde", desde)
                .addQueryParameter("hasta", hasta)
                .build()

            val request = Request.Builder()
                .url(urlConParams)
                .get()
                .build()

            val json = ejecutar(request)
            // A missing "cierres" gives an empty list, and a missing "negocio" gives an empty
            // string.
            val array = json.optJSONArray("cierres")
            val negocio = json.optString("negocio")

            // Entries that are not objects are skipped, but an entry without "id" throws and fails
            // the whole call. Blank names, phone and note become null; NaN totals become 0.0.
            val cierres = if (array == null) emptyList()
            else (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let { item ->
                CierreAutomatico(
                    id = item.getInt("id"),
                    numero = item.optInt("numero", 0),
                    clienteNombre = optStringOrNull(item, "cliente_nombre")?.takeIf { it.isNotBlank() },
                    telefono = optStringOrNull(item, "telefono")?.takeIf { it.isNotBlank() },
                    domiciliarioNombre = optStringOrNull(item, "domiciliario_nombre")?.takeIf { it.isNotBlank() },
                    domiciliarioPlaca = optStringOrNull(item, "domiciliario_placa")?.takeIf { it.isNotBlank() },
                    totalPedido = item.optDouble("total_pedido", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                    pagoMetodo = item.optString("pago_metodo"),
                    tieneFoto = item.optBoolean("tiene_foto", false),
                    evidenciaNota = optStringOrNull(item, "evidencia_nota")?.takeIf { it.isNotBlank() },
                    llamadaEn = optStringOrNull(item, "llamada_en"),
                    enCaminoEn = optStringOrNull(item, "en_camino_en"),
                    cerradaEn = optStringOrNull(item, "cerrada_en")
                )
            } }

            CierresAutomaticos(negocio = negocio, cierres = cierres)
        }

    // --- Armado y ejecución ---

    private fun parsear(json: JSONObject): Entrega {
        // oferta is null when the key is missing or is not an object; ronda defaults to 1.
        val ofertaJson = json.optJSONObject("oferta")
        val oferta = ofertaJson?.let {
            OfertaEntrega(
                estado = it.optString("estado"),
                ronda = it.optInt("ronda", 1),
                ofrecidaA = optStringOrNull(it, "ofrecida_a"),
                venceEn = optStringOrNull(it, "vence_en"),
                bloqueadaHasta = optStringOrNull(it, "bloqueada_hasta")
            )
        }

        // id is required; domicilioId is null when absent or null, and numero defaults to 0.
        return Entrega(
            id = json.getInt("id"),
            domicilioId = json.optIntOrNull("domicilio_id"),
            numero = json.optInt("numero", 0),
            estado = json.optString("estado"),
            domiciliarioNombre = optStringOrNull(json, "domiciliario_nombre"),
            clienteNombre = optStringOrNull(json, "cliente_nombre"),
            oferta = oferta
        )
    }

    private fun ejecutar(request: okhttp3.Request): JSONObject {
        // Only an IOException here sets sinRespuesta, which is the one case listar retries.
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }

        val json = try {
            // use closes the response. A missing body becomes "", which fails to parse and is
            // reported as an unexpected reply. The HTTP status code is never checked.
            response.use { JSONObject(it.body?.string() ?: "") }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        // A missing or false "ok" counts as failure, even if the body is otherwise valid.
        val okGlobal = json.optBoolean("ok", false)
        if (!okGlobal) {
            val mensaje = optStringOrNull(json, "message") ?: "Ocurrió un error inesperado."
            throw ApiException(
                mensaje,
                codigo = optStringOrNull(json, "codigo"),
                segundosRestantes = json.optInt("segundos_restantes", 0)
            )
        }

        return json
    }

    /**
     * Unlike optString, returns null instead of "" for absent or null keys.
     */
    private fun optStringOrNull(json: JSONObject, clave: String): String? =
        if (json.has(clave) && !json.isNull(clave)) json.getString(clave) else null

    /**
     * optInt gives 0 when the value cannot be read as a number.
     */
    private fun JSONObject.optIntOrNull(clave: String): Int? =
        if (has(clave) && !isNull(clave)) optInt(clave) else null

    /**
     * segundosRestantes is 0 unless the server sent "segundos_restantes".
     */
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        val codigo: String? = null,
        val segundosRestantes: Int = 0
    ) : Exception(message)
}
