package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP para la pestaña "Comandas Digitales": lista las comandas, marca cada
 * renglón y limpia las entregadas; no crea comandas. Reintentos solo ante fallo de
 * red (los errores de negocio se informan tal cual).
 */
object ComandasDigitalesApi {

    private val JSON = "application/json; charset=utf-8".toMediaType()
    private const val BASE = "/api/comandas_digitales"

    /** Reintentos ante fallo de red, con espera exponencial entre uno y otro. */
    private const val REINTENTOS_RED = 3

    /**
     * Error con mensaje ya pensado para mostrarle al usuario. [sinRespuesta] indica
     * fallo de conectividad (no HTTP): es el único caso en que se reintenta. [codigo]
     * es el código de negocio de la respuesta JSON cuando el servidor respondió pero
     * marcó error.
     */
    class ApiException(
        message: String,
        val sinRespuesta: Boolean = false,
        val codigo: String? = null,
    ) : Exception(message)

    private fun ejecutar(request: Request): JSONObject {
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val json = try {
            // The body is read inside use so the response is closed even when parsing fails. An
            // empty or non-JSON body becomes the "unexpected" error whatever the HTTP status.
            response.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }
        /**
         * The HTTP status is never checked; a missing "ok" counts as failure.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                json.optStringOrNull("message") ?: "Ocurrió un error inesperado.",
                codigo = json.optStringOrNull("codigo"),
            )
        }
        return json
    }

    private fun JSONArray?.objetos(): List<JSONObject> {
        this ?: return emptyList()
        // Null or non-object entries are dropped rather than failing the whole list.
        return (0 until length()).mapNotNull { optJSONObject(it) }
    }

    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null

    /**
     * A present but non-numeric value yields 0, not null.
     */
    private fun JSONObject.optIntOrNull(clave: String): Int? =
        if (has(clave) && !isNull(clave)) optInt(clave) else null

    private fun JSONObject.parsearComanda(): ComandaDigital = ComandaDigital(
        id = getInt("id"),
        origen = optString("origen"),
        lugar = optString("lugar"),
        mesaNumero = optIntOrNull("mesa_numero"),
        clienteNombre = optStringOrNull("cliente_nombre")?.ifBlank { null },
        estado = optString("estado"),
        creadoEn = optString("creado_en"),
        items = optJSONArray("items").objetos().map { item ->
            val adicionales = item.optJSONArray("adicionales")
            RenglonComanda(
                id = item.getInt("id"),
                producto = item.optString("producto"),
                cantidad = item.optDouble("cantidad", 1.0).takeIf { !it.isNaN() } ?: 1.0,
                comentario = item.optStringOrNull("comentario")?.ifBlank { null },
                adicionales = (0 until (adicionales?.length() ?: 0)).mapNotNull { idx ->
                    adicionales?.optString(idx)?.ifBlank { null }
                },
                estado = item.optString("estado"),
                listoEn = item.optString("listo_en"),
                entregadoEn = item.optString("entregado_en"),
            )
        },
    )

    /**
     * Carga las comandas (con renglones); con [incluirEntregadas] también las ya
     * entregadas. Con reintentos ante fallo de red.
     */
    suspend fun listar(incluirEntregadas: Boolean): List<ComandaDigital> {
        var intento = 1
        while (true) {
            try {
                return withContext(Dispatchers.IO) {
                    val url = FiushHttpClient.urlCompleta(
                        "$BASE/" + if (incluirEntregadas) "?entregadas=1" else ""
                    )
                    val json = ejecutar(Request.Builder().url(url).get().build())
                    // A comanda or item without a numeric "id" throws JSONException, which is not
                    // an ApiException and so is not retried.
                    json.optJSONArray("comandas").objetos().map { it.parsearComanda() }
                }
            } catch (e: ApiException) {
                // Only connectivity failures retry, so at most four calls are made. Business
                // errors and unreadable responses surface at once.
                if (!e.sinRespuesta || intento > REINTENTOS_RED) throw e
                // Waits 500, 1000 and 2000 ms before the second, third and fourth attempts.
                delay(500L shl (intento - 1))
                intento++
            }
        }
    }

    /**
     * Cambia el estado de un renglón. Devuelve el `estado_comanda` que reporta el
     * servidor (vacío si no viene). Sin reintentos automáticos.
     */
    suspend fun moverDetalle(detalleId: Int, estado: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("estado", estado).toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/detalle/$detalleId/estado"))
            .patch(body)
            .build()
        val json = ejecutar(request)
        // Empty when "detalle" or its "estado_comanda" is absent.
        json.optJSONObject("detalle")?.optString("estado_comanda").orEmpty()
    }

    /** Limpia las comandas entregadas. Sin reintentos. Devuelve cuántas se borraron. */
    suspend fun limpiarEntregadas(): Int = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/limpiar-entregadas"))
            .post(ByteArray(0).toRequestBody())
            .build()
        ejecutar(request).optInt("borradas", 0)
    }
}
