/*
 * Fetches the article stock movement report: it builds a GET URL carrying only the non-blank
 * filters, runs the call on the IO dispatcher, parses the JSON body and maps each movement plus
 * the summary into ListadoMovimientos. A network failure, an unreadable body or `ok` not being
 * true each end in ApiException with a user-facing message. The private JSONObject helpers turn
 * absent or JSON-null keys into "" or null, so optional fields stay distinct from zero.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Cliente de GET /api/movimientos-articulos/listado.
 *
 * Los filtros en blanco no se envían. El backend devuelve `ok` (boolean) y,
 * si falla, un mensaje legible que se traduce a [ApiException].
 */
object MovimientosArticulosApi {

    class ApiException(message: String) : Exception(message)

    suspend fun listado(
        desde: String?,
        hasta: String?,
        motivo: String?,
        buscar: String?,
    ): ListadoMovimientos = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("/api/movimientos-articulos/listado")
            .toHttpUrl().newBuilder().apply {
                if (!desde.isNullOrBlank()) addQueryParameter("desde", desde)
                if (!hasta.isNullOrBlank()) addQueryParameter("hasta", hasta)
                if (!motivo.isNullOrBlank()) addQueryParameter("motivo", motivo)
                if (!buscar.isNullOrBlank()) addQueryParameter("buscar", buscar)
            }.build()

        val request = Request.Builder().url(url).get().build()
        /**
         * Only IOException from execute is translated here; other exceptions propagate unchanged.
         */
        val response = try {
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (_: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }
        val json = try {
            // `use` closes the response even when parsing throws. A missing body becomes "", which
            // JSONObject rejects, so it ends in the generic message.
            response.use { JSONObject(it.body?.string() ?: "") }
        } catch (_: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        /**
         * A body without `ok` counts as a failure, not a success.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optString("message").ifBlank { "No se pudo cargar el reporte." })
        }

        val movimientosJson = json.optJSONArray("movimientos")
        val resumenJson = json.optJSONObject("resumen") ?: JSONObject()

        val movimientos = buildList {
            // A missing `movimientos` array gives zero iterations, so the `!!` below is reached
            // only when the array is non-null.
            for (i in 0 until (movimientosJson?.length() ?: 0)) {
                val obj = movimientosJson!!.getJSONObject(i)
                add(
                    MovimientoArticulo(
                        id = obj.optInt("id"),
                        articuloId = obj.optInt("articulo_id"),
                        articuloNombre = obj.texto("articulo_nombre"),
                        unidad = obj.texto("unidad"),
                        cantidad = obj.optDouble("cantidad", 0.0),
                        existenciaAntes = obj.numero("existencia_antes"),
                        existenciaDespues = obj.numero("existencia_despues"),
                        motivo = obj.texto("motivo"),
                        ventaId = obj.entero("venta_id"),
                        compraId = obj.entero("compra_id"),
                        devolucionCompraId = obj.entero("devolucion_compra_id"),
                        usuario = obj.texto("usuario_username"),
                        creadoEn = obj.texto("creado_en"),
                    )
                )
            }
        }

        /**
         * When the keys are absent, `truncado` defaults to false and `limite` to 500.
         */
        ListadoMovimientos(
            movimientos = movimientos,
            resumen = ResumenMovimientos(
                total = resumenJson.optInt("total", 0),
                articulos = resumenJson.optInt("articulos", 0),
                entradas = resumenJson.optInt("entradas", 0),
                salidas = resumenJson.optInt("salidas", 0),
            ),
            truncado = json.optBoolean("truncado", false),
            limite = json.optInt("limite", 500),
        )
    }

    /**
     * Any non-null value is stringified, so a number 5 becomes "5".
     */
    private fun JSONObject.texto(clave: String): String =
        if (has(clave) && !isNull(clave)) get(clave).toString() else ""

    /**
     * optDouble yields NaN for non-numeric text such as "abc", which is mapped to null.
     */
    private fun JSONObject.numero(clave: String): Double? =
        if (has(clave) && !isNull(clave)) optDouble(clave).takeUnless { it.isNaN() } else null

    /**
     * optInt returns 0 for a present but non-numeric value, so such a value gives 0 rather than
     * null.
     */
    private fun JSONObject.entero(clave: String): Int? =
        if (has(clave) && !isNull(clave)) optInt(clave) else null
}
