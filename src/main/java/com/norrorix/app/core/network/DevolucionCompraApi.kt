/*
 * Sends supplier-return calls to the server and turns the JSON replies into Kotlin values.
 * saldoProveedor and registrar each build an OkHttp request on the IO dispatcher and pass it to
 * pedir. pedir runs the request synchronously, parses the body, and throws ApiException unless the
 * reply has ok set to true. registrar then copies the nested devolucion object into a
 * DevolucionRegistrada.
 */
package com.norrorix.app.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente compacto para la devolución a proveedor.
 */
object DevolucionCompraApi {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * codigo holds the reply's codigo text when it is not blank. sinRespuesta is true when the
     * connection fails, or when a write gets an unreadable reply, so the server-side outcome is
     * unknown.
     */
    class ApiException(
        message: String,
        val codigo: String? = null,
        val sinRespuesta: Boolean = false
    ) : Exception(message)

    /**
     * Yields the reply's saldo, or 0.0 when that field is absent or not numeric.
     */
    suspend fun saldoProveedor(proveedorId: Int): Double = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/compras/?proveedorId=$proveedorId"))
            .get()
            .build()
        pedir(FiushHttpClient.obtenerCliente(), req).optDouble("saldo", 0.0)
    }

    suspend fun registrar(
        clave: String,
        proveedor: ProveedorCompra?,
        items: List<ItemADevolver>,
        motivo: String,
        aplicadoCuenta: Double,
        cambioArticulo: Double,
        pagos: List<PagoARegistrar>
    ): DevolucionRegistrada = withContext(Dispatchers.IO) {
        // A null proveedor sends a JSON null id and an empty name, and a blank nit is also sent as
        // null.
        val body = JSONObject()
            .put("idempotenciaClave", clave)
            .put("proveedorId", proveedor?.id ?: JSONObject.NULL)
            .put("proveedorNombre", proveedor?.nombre ?: "")
            .put("proveedorNit", proveedor?.nit?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("items", JSONArray().apply {
                items.forEach { item ->
                    put(
                        JSONObject()
                            .put("articuloId", item.articuloId)
                            .put("nombre", item.nombre)
                            .put("cantidad", item.cantidad)
                            .put("costo", item.costo)
                    )
                }
            })
            .put("motivo", motivo)
            .put("aplicadoCuenta", aplicadoCuenta)
            .put("cambioArticulo", cambioArticulo)
            .put("pagos", JSONArray().apply {
                // Payments with a monto of zero or less are dropped, so amounts 50.0 and 0.0 send
                // one entry.
                pagos.filter { it.monto > 0 }.forEach { pago ->
                    put(JSONObject().put("metodo", pago.metodo).put("monto", pago.monto))
                }
            })

        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("/api/devoluciones-compra/"))
            .post(body.toString().toRequestBody(JSON))
            .build()

        // A reply without a devolucion object, or one lacking id, throws JSONException rather than
        // ApiException.
        val json = pedir(FiushHttpClient.obtenerClienteSinReintentos(), req, esEscritura = true)
            .getJSONObject("devolucion")
        DevolucionRegistrada(
            id = json.getInt("id"),
            total = json.optDouble("total", 0.0),
            aplicadoCuenta = json.optDouble("aplicadoCuenta", 0.0),
            aplicadoCaja = json.optDouble("aplicadoCaja", 0.0),
            aplicadoCambio = json.optDouble("aplicadoCambio", 0.0),
            repetida = json.optBoolean("repetida", false)
        )
    }

    // En escrituras, una respuesta ilegible se marca como sin respuesta.
    private fun pedir(
        cliente: OkHttpClient,
        request: Request,
        esEscritura: Boolean = false
    ): JSONObject {
        val respuesta = try {
            cliente.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException(
                "No se pudo conectar con el servidor. Revise su conexión.",
                sinRespuesta = true
            )
        }
        val json = try {
            // use closes the response. A missing body becomes an empty string, which the
            // JSONObject constructor rejects, so it lands in the catch below.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException(
                "El servidor respondió de forma inesperada.",
                sinRespuesta = esEscritura
            )
        }
        // The HTTP status is never checked: only ok set to true passes, and a missing ok counts as
        // failure.
        if (!json.optBoolean("ok", false)) {
            throw ApiException(
                texto(json, "message").ifBlank { "No se pudo completar la operación." },
                codigo = texto(json, "codigo").takeIf { it.isNotBlank() }
            )
        }
        return json
    }

    /**
     * Returns any value type in its string form, and an empty string when the key is absent or
     * JSON null.
     */
    private fun texto(json: JSONObject, clave: String): String =
        if (json.has(clave) && !json.isNull(clave)) json.get(clave).toString() else ""
}
