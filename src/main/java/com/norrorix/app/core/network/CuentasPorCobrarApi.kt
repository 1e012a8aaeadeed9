/*
 * Wraps three calls to the accounts-receivable endpoint: a filtered list, the detail of one
 * account, and posting a payment against it. Each public method runs on the IO dispatcher and
 * builds an OkHttp request from a URL resolved by FiushHttpClient. It sends the request through
 * pedir, which turns connection, parse and "ok": false failures into ApiException, then maps the
 * returned JSON into data classes. detalle and abonar both decode the "cuenta" object with
 * parsearDetalle. Reads use obtenerCliente, while the payment uses obtenerClienteSinReintentos.
 */
package com.norrorix.app.core.network

import com.norrorix.app.core.moneda.Moneda
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import kotlin.io.use

/**
 * Cliente de la API de Cuentas por Cobrar: listado, detalle y registro de abonos.
 */
object CuentasPorCobrarApi {

    /**
     * Has no trailing slash: listar appends "/", while detalle and abonar append "/" plus the sale
     * id.
     */
    private const val BASE = "/api/cuentas_por_cobrar"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * codigo carries the server's "codigo" when it answers with ok false. sinRespuesta is set when
     * the connection fails, and when a body cannot be parsed but only for writes.
     */
    class ApiException(
        message: String,
        val codigo: String? = null,
        val sinRespuesta: Boolean = false,
    ) : Exception(message)

    /**
     * Lee el listado de cuentas por cobrar, filtrado por rango de fechas / cliente / estado.
     *
     * @param saldadas true → pide solo las cuentas saldadas (estado=saldadas).
     */
    suspend fun listar(
        desde: String?,
        hasta: String?,
        cliente: String?,
        saldadas: Boolean = false,
    ): ListadoCuentasPorCobrar = withContext(Dispatchers.IO) {
        // Null or blank filters are skipped, so no empty parameter is sent. For example, desde=""
        // with saldadas=true produces only ?estado=saldadas.
        val httpUrl = FiushHttpClient.urlCompleta("$BASE/").toHttpUrl().newBuilder().apply {
            desde?.takeIf { it.isNotBlank() }?.let { addQueryParameter("desde", it) }
            hasta?.takeIf { it.isNotBlank() }?.let { addQueryParameter("hasta", it) }
            cliente?.takeIf { it.isNotBlank() }?.let { addQueryParameter("cliente", it) }
            if (saldadas) addQueryParameter("estado", "saldadas")
        }.build()

        val request = Request.Builder().url(httpUrl).get().build()
        val root = pedir(FiushHttpClient.obtenerCliente(), request)
        val arr = root.optJSONArray("cuentas")
        // A missing "cuentas" array gives an empty list, and arr!! is reached only when the length
        // is above zero. Missing numbers become 0.0. A missing "id" throws JSONException from
        // getInt, outside pedir's wrapping.
        val cuentas = (0 until (arr?.length() ?: 0)).map { i ->
            val o = arr!!.getJSONObject(i)
            CuentaPorCobrar(
                id = o.getInt("id"),
                creadoEn = o.optStringOrNull("creadoEn"),
                origen = o.optString("origen"),
                cliente = o.optString("cliente"),
                total = o.optDouble("total", 0.0),
                pagado = o.optDouble("pagado", 0.0),
                saldo = o.optDouble("saldo", 0.0),
                saldadaEn = o.optStringOrNull("saldadaEn"),
            )
        }
        // The list totals are read from the root object, not summed from the individual accounts.
        ListadoCuentasPorCobrar(
            cuentas = cuentas,
            total = root.optDouble("total", 0.0),
            pagado = root.optDouble("pagado", 0.0),
            saldo = root.optDouble("saldo", 0.0),
        )
    }

    /**
     * Lee el detalle completo de una cuenta por cobrar (cabecera + productos + pagos/abonos).
     */
    suspend fun detalle(ventaId: Int): DetalleCuentaPorCobrar = withContext(Dispatchers.IO) {
        val url = FiushHttpClient.urlCompleta("$BASE/$ventaId")
        val request = Request.Builder().url(url).get().build()
        val root = pedir(FiushHttpClient.obtenerCliente(), request)
        // If "cuenta" is absent, getJSONObject throws JSONException rather than ApiException.
        parsearDetalle(root.getJSONObject("cuenta"))
    }

    suspend fun abonar(
        ventaId: Int,
        monto: Double,
        metodo: String,
        clave: String,
    ): DetalleCuentaPorCobrar = withContext(Dispatchers.IO) {
        // The currency code comes from Moneda.codigoDestino() at call time, and clave is sent
        // unchanged as idempotencia_clave.
        val payload = JSONObject()
            .put("monto", monto)
            .put("metodo", metodo)
            .put("moneda", Moneda.codigoDestino())
            .put("idempotencia_clave", clave)
        val request = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$ventaId/abonar"))
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // Escritura: cliente sin reintentos.
        val root = pedir(FiushHttpClient.obtenerClienteSinReintentos(), request, esEscritura = true)
        parsearDetalle(root.getJSONObject("cuenta"))
    }

    /**
     * Only the JSON "ok" flag decides success, and the HTTP status code is never examined. A 500
     * response whose body has ok true would pass.
     */
    private fun pedir(cliente: OkHttpClient, request: Request, esEscritura: Boolean = false): JSONObject {
        val respuesta = try {
            cliente.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val root = try {
            // use closes the response even when parsing throws. A missing body becomes "", which
            // JSONObject rejects, so it falls into the unexpected-response error.
            respuesta.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw ApiException("El servidor respondió de forma inesperada.", sinRespuesta = esEscritura)
        }
        // An absent or false "ok" is a failure. The server's "message" is shown when present,
        // otherwise a generic text.
        if (!root.optBoolean("ok", false)) {
            throw ApiException(
                root.optStringOrNull("message") ?: "No se pudo completar la operación.",
                codigo = root.optStringOrNull("codigo"),
            )
        }
        return root
    }

    /**
     * Detail keys are snake_case (creado_en, cliente_nombre), unlike the camelCase keys read by
     * listar. Missing "items" or "pagos" arrays give empty lists.
     */
    private fun parsearDetalle(cuenta: JSONObject): DetalleCuentaPorCobrar {
        val items = cuenta.optJSONArray("items")
        val pagos = cuenta.optJSONArray("pagos")
        return DetalleCuentaPorCobrar(
            id = cuenta.getInt("id"),
            creadoEn = cuenta.optStringOrNull("creado_en"),
            origen = cuenta.optString("origen"),
            usuario = cuenta.optStringOrNull("usuario_username"),
            cliente = cuenta.optString("cliente_nombre"),
            total = cuenta.optDouble("total", 0.0),
            pagado = cuenta.optDouble("pagado", 0.0),
            saldo = cuenta.optDouble("saldo", 0.0),
            items = (0 until (items?.length() ?: 0)).map { i ->
                val o = items!!.getJSONObject(i)
                ItemCuenta(
                    nombre = o.optString("nombre"),
                    cantidad = o.optDouble("cantidad", 0.0),
                    precioUnitario = o.optDouble("precio_unitario", 0.0),
                    subtotal = o.optDouble("subtotal", 0.0),
                )
            },
            pagos = (0 until (pagos?.length() ?: 0)).map { i ->
                val o = pagos!!.getJSONObject(i)
                PagoCuenta(
                    metodo = o.optString("metodo"),
                    monto = o.optDouble("monto", 0.0),
                )
            },
        )
    }

    /**
     * Returns null for both an absent key and a JSON null, where optString would fall back to a
     * string.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null
}
