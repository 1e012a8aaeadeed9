package com.norrorix.app.core.network

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente HTTP de la API de Cuentas por Pagar. Todas las rutas viven bajo
 * `/api/cuentas_por_pagar/`. Cliente autenticado de [FiushHttpClient].
 *
 * Toda llamada es `suspend` y corre en `Dispatchers.IO`. La operación de
 * escritura (`abonar`) usa el cliente sin reintentos
 * ([FiushHttpClient.obtenerClienteSinReintentos]) y envía además una clave de
 * idempotencia. Lanza [ApiException] ante un `ok: false` o un error de red.
 */
object CuentasPorPagarApi {

    private const val BASE = "/api/cuentas_por_pagar"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Excepción de la API de CxP con el mensaje legible del backend (campo
     * `message`), un código máquina opcional ([codigo]), y una bandera
     * [sinRespuesta] para distinguir un fallo de red de un `ok: false`.
     */
    class ApiException(
        message: String,
        val codigo: String? = null,
        val sinRespuesta: Boolean = false,
    ) : Exception(message)

    /**
     * `GET /api/cuentas_por_pagar/` — lista las cuentas por pagar con sus
     * totales y saldo. [desde], [hasta] y [proveedor] se envían como filtros si
     * no están en blanco; [saldadas] = true trae las saldadas (historial).
     */
    suspend fun listar(
        desde: String?,
        hasta: String?,
        proveedor: String?,
        saldadas: Boolean = false,
    ): ListadoCuentasPorPagar = withContext(Dispatchers.IO) {
        // The trailing slash matches the list route, while detalle and abonar build paths without
        // it.
        val urlBuilder = FiushHttpClient.urlCompleta("$BASE/")
            .toHttpUrl()
            .newBuilder()
        // Blank filters are omitted rather than sent empty. addQueryParameter percent-encodes the
        // values.
        desde?.takeIf { it.isNotBlank() }?.let { urlBuilder.addQueryParameter("desde", it) }
        hasta?.takeIf { it.isNotBlank() }?.let { urlBuilder.addQueryParameter("hasta", it) }
        proveedor?.takeIf { it.isNotBlank() }?.let { urlBuilder.addQueryParameter("proveedor", it) }
        // With saldadas = false no estado parameter is sent at all.
        if (saldadas) urlBuilder.addQueryParameter("estado", "saldadas")
        val req = Request.Builder().url(urlBuilder.build()).get().build()
        val body = pedir(FiushHttpClient.obtenerCliente(), req)
        // A missing cuentas array yields an empty list. The totals below fall back to 0.0 when
        // absent.
        val jsonArray = body.optJSONArray("cuentas") ?: JSONArray()
        val cuentas = (0 until jsonArray.length()).map { parsearCuenta(jsonArray.getJSONObject(it)) }
        ListadoCuentasPorPagar(
            cuentas = cuentas,
            total = body.optDouble("total", 0.0),
            pagado = body.optDouble("pagado", 0.0),
            saldo = body.optDouble("saldo", 0.0),
        )
    }

    /** `GET /api/cuentas_por_pagar/<compraId>` — detalle (cuenta + items + abonos + devoluciones). */
    suspend fun detalle(compraId: Int): DetalleCuentaPorPagar = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$compraId"))
            .get().build()
        val body = pedir(FiushHttpClient.obtenerCliente(), req)
        // getJSONObject throws if the reply has no cuenta object even though ok was true.
        parsearDetalle(body.getJSONObject("cuenta"))
    }

    /**
     * `POST /api/cuentas_por_pagar/<compraId>/abonar` — registra un abono con
     * la clave de idempotencia [clave]. Usa el cliente SIN reintentos para no
     * duplicar un abono por un reintento ciego. Devuelve el detalle actualizado
     * de la cuenta.
     *
     * @param monto  importe del abono.
     * @param metodo método de pago ("efectivo"/"tarjeta"/...).
     * @param clave  clave de idempotencia.
     */
    suspend fun abonar(
        compraId: Int,
        monto: Double,
        metodo: String,
        clave: String,
    ): DetalleCuentaPorPagar = withContext(Dispatchers.IO) {
        // org.json rejects NaN or infinite doubles here with a JSONException, before any request
        // is built.
        val cuerpo = JSONObject()
            .put("monto", monto)
            .put("metodo", metodo)
            .put("idempotencia_clave", clave)
        val req = Request.Builder()
            .url(FiushHttpClient.urlCompleta("$BASE/$compraId/abonar"))
            .post(cuerpo.toString().toRequestBody(JSON))
            .build()
        // Sent once through the client without retries. The idempotency key goes in the JSON body,
        // not in a header.
        val body = pedir(FiushHttpClient.obtenerClienteSinReintentos(), req, esEscritura = true)
        parsearDetalle(body.getJSONObject("cuenta"))
    }

    // ---- infraestructura ---------------------------------------------------

    /**
     * Ejecuta la petición y devuelve el JSON ya validado. Traduce un `ok:
     * false` o un error de red a [ApiException] con el `message` legible del
     * backend (y, si viene, el código máquina). Marca fallos de red con
     * `sinRespuesta` para que quien llama distinga un error transitorio de un
     * rechazo de negocio; una respuesta ilegible solo se marca así en escrituras.
     */
    private fun pedir(
        cliente: okhttp3.OkHttpClient,
        req: Request,
        esEscritura: Boolean = false,
    ): JSONObject {
        val resp = try {
            cliente.newCall(req).execute()
        } catch (_: IOException) {
            throw ApiException("No se pudo conectar con el servidor. Revise su conexión.", sinRespuesta = true)
        }
        val bodyJson = try {
            // use closes the response even when parsing fails. An empty or missing body becomes
            // "", which JSONObject rejects, so it lands in the catch.
            resp.use { JSONObject(it.body?.string().orEmpty()) }
        } catch (_: Exception) {
            // An unreadable reply to a write is flagged like a network failure, because the abono
            // may already have been applied. On reads it is reported as a plain rejection.
            throw ApiException("El servidor respondió de forma inesperada.", sinRespuesta = esEscritura)
        }
        // Only the ok field decides success, and the HTTP status is never checked. A missing ok
        // counts as failure.
        if (!bodyJson.optBoolean("ok", false)) {
            throw ApiException(
                message = bodyJson.optStringOrNull("message") ?: "No se pudo completar la operación.",
                codigo = bodyJson.optStringOrNull("codigo"),
            )
        }
        return bodyJson
    }

    /**
     * id is mandatory because getInt throws. Blank supplier name or NIT becomes null, and missing
     * amounts become 0.0.
     */
    private fun parsearCuenta(c: JSONObject): CuentaPorPagar = CuentaPorPagar(
        id = c.getInt("id"),
        proveedorNombre = c.optStringOrNull("proveedorNombre")?.takeIf { it.isNotBlank() },
        proveedorNit = c.optStringOrNull("proveedorNit")?.takeIf { it.isNotBlank() },
        subtotal = c.optDouble("subtotal", 0.0),
        iva = c.optDouble("iva", 0.0),
        total = c.optDouble("total", 0.0),
        pagado = c.optDouble("pagado", 0.0),
        saldo = c.optDouble("saldo", 0.0),
        usuario = c.optStringOrNull("usuario"),
        creadoEn = c.optStringOrNull("creadoEn"),
        saldadaEn = c.optStringOrNull("saldadaEn"),
    )

    private fun parsearDetalle(c: JSONObject): DetalleCuentaPorPagar {
        val itemsArr = c.optJSONArray("items") ?: JSONArray()
        val pagosArr = c.optJSONArray("pagos") ?: JSONArray()
        val devsArr = c.optJSONArray("devoluciones") ?: JSONArray()
        // The account fields are read from the same object that carries items, pagos and
        // devoluciones.
        val cuenta = parsearCuenta(c)
        val items = (0 until itemsArr.length()).map {
            val o = itemsArr.getJSONObject(it)
            ItemCompra(
                nombre = o.optString("nombre"),
                cantidad = o.optDouble("cantidad", 0.0),
                costoUnitario = o.optDouble("costoUnitario", 0.0),
                ivaPct = o.optDouble("ivaPct", 0.0),
                subtotal = o.optDouble("subtotal", 0.0),
            )
        }
        val pagos = (0 until pagosArr.length()).map {
            val o = pagosArr.getJSONObject(it)
            PagoCuenta(metodo = o.optString("metodo"), monto = o.optDouble("monto", 0.0))
        }
        val devs = (0 until devsArr.length()).map {
            val o = devsArr.getJSONObject(it)
            DevolucionAplicada(
                devolucionId = o.optInt("devolucionId"),
                monto = o.optDouble("monto", 0.0),
                creadoEn = o.optStringOrNull("creadoEn"),
            )
        }
        return DetalleCuentaPorPagar(
            cuenta = cuenta,
            items = items,
            pagos = pagos,
            devoluciones = devs,
        )
    }

    /**
     * Returns null for both an absent key and an explicit JSON null, unlike optString, which
     * yields an empty string when the key is absent.
     */
    private fun JSONObject.optStringOrNull(clave: String): String? =
        if (has(clave) && !isNull(clave)) getString(clave) else null
}
