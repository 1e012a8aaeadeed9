/*
 * Fetches the purchase-return report from the server and turns its JSON into DevolucionCompra
 * objects, each with its returned items and payments. listar builds the URL with optional date
 * filters, runs the request on the IO dispatcher, parses the body and checks the "ok" flag before
 * mapping each entry. Connection errors, unreadable bodies and ok=false are each rethrown as
 * ApiException carrying a message meant for the user.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

object DevolucionesCompraApi {

    /**
     * Carries only a user-facing message; the cases listar wraps are rethrown as this type.
     */
    class ApiException(message: String) : Exception(message)

    /**
     * Obtiene las devoluciones de compra, filtradas opcionalmente por las fechas desde/hasta.
     * Incluye los artículos devueltos y los pagos de cada devolución.
     */
    suspend fun listar(desde: String?, hasta: String?): List<DevolucionCompra> = withContext(Dispatchers.IO) {
        val urlBuilder = FiushHttpClient.urlCompleta("/api/devoluciones-compra/").toHttpUrl().newBuilder()
        /**
         * A null or blank date adds no parameter, so passing empty strings for both returns the
         * unfiltered report.
         */
        if (!desde.isNullOrBlank()) urlBuilder.addQueryParameter("desde", desde)
        if (!hasta.isNullOrBlank()) urlBuilder.addQueryParameter("hasta", hasta)
        val request = Request.Builder().url(urlBuilder.build()).get().build()

        val response = try {
            // execute blocks the calling thread, which is why the whole function runs inside
            // withContext(Dispatchers.IO).
            FiushHttpClient.obtenerCliente().newCall(request).execute()
        } catch (_: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.")
        }

        val json = try {
            // use closes the response even when parsing throws; a missing body becomes an empty
            // string, which JSONObject rejects and which ends as the unexpected-response error.
            response.use { resp ->
                val texto = resp.body?.string().orEmpty()
                JSONObject(texto)
            }
        } catch (_: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.")
        }

        /**
         * The HTTP status code is not checked; success depends only on "ok" being true, and a
         * missing flag counts as failure.
         */
        if (!json.optBoolean("ok", false)) {
            throw ApiException(json.optString("message").ifBlank { "No se pudo cargar el reporte." })
        }

        val lista = json.optJSONArray("devoluciones")
        val resultado = mutableListOf<DevolucionCompra>()
        /**
         * When "devoluciones" is absent the loop runs zero times and an empty list is returned, so
         * the !! below is reached only when lista is non-null.
         */
        for (i in 0 until (lista?.length() ?: 0)) {
            val obj = lista!!.getJSONObject(i)
            val items = obj.optJSONArray("items")
            val pagos = obj.optJSONArray("pagos")
            // Only id is required, since getInt throws when it is missing; absent amounts default
            // to 0.0 and blank provider name, NIT or motivo become null.
            resultado += DevolucionCompra(
                id = obj.getInt("id"),
                proveedorNombre = obj.optStringOrNull("proveedorNombre")?.ifBlank { null },
                proveedorNit = obj.optStringOrNull("proveedorNit")?.ifBlank { null },
                total = obj.optDouble("total", 0.0),
                aplicadoCuenta = obj.optDouble("aplicadoCuenta", 0.0),
                aplicadoCaja = obj.optDouble("aplicadoCaja", 0.0),
                aplicadoCambio = obj.optDouble("aplicadoCambio", 0.0),
                motivo = obj.optStringOrNull("motivo")?.ifBlank { null },
                usuario = obj.optStringOrNull("usuario"),
                creadoEn = obj.optStringOrNull("creadoEn"),
                items = (0 until (items?.length() ?: 0)).map { idx ->
                    val it = items!!.getJSONObject(idx)
                    // Item keys such as costo_unitario are snake_case, unlike the camelCase keys
                    // of the enclosing return.
                    ItemDevuelto(
                        nombre = it.optString("nombre"),
                        cantidad = it.optDouble("cantidad", 0.0),
                        costoUnitario = it.optDouble("costo_unitario", 0.0),
                        subtotal = it.optDouble("subtotal", 0.0)
                    )
                },
                pagos = (0 until (pagos?.length() ?: 0)).map { idx ->
                    val p = pagos!!.getJSONObject(idx)
                    PagoCuenta(
                        metodo = p.optString("metodo"),
                        monto = p.optDouble("monto", 0.0)
                    )
                }
            )
        }
        resultado
    }

    /**
     * Returns null both for an absent key and for an explicit JSON null, so they are not confused
     * with real text.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null
}
